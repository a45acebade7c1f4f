/*
 * Answers whether the current plan grants a permission, reading the plan from the CRM database on
 * every check. A null permission or a missing plan yields OFF.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.util.Log;

import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;

/** Performs checks to see if features are allowed for this plan. */
public class PlanPermissionChecker {
  private static final String TAG = "a";

  private static PlanPermissionChecker instance;

  private final Context context;
  private Plan cachedPlan;

  public static PlanPermissionChecker getInstance(Context context) {
    if (instance == null) {
      // The application context lets the shared instance outlive any single screen.
      instance = new PlanPermissionChecker(context.getApplicationContext());
    }

    return instance;
  }

  private PlanPermissionChecker(Context context) {
    this.context = context;
  }

  protected Plan.PermissionValue checkPermission(Plan.Permission permissionId) {
    if (permissionId == null) {
      return Plan.PermissionValue.OFF;
    }

    // The plan is fetched on each call, so the answer follows the latest stored plan. cachedPlan
    // is replaced only when its checksum differs.
    Plan plan = CrmDatabaseManager.getInstance(context).getPlan();
    if (plan == null) {
      Log.w(TAG, "No plan available. Permission denied: " + permissionId);
      return Plan.PermissionValue.OFF;
    } else if (cachedPlan == null || !plan.getChecksum().equals(cachedPlan.getChecksum())) {
      cachedPlan = plan;
    }

    return plan.getPermissionValue(permissionId);
  }
}
