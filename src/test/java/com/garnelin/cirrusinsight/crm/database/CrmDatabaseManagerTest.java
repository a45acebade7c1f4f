/*
 * Checks that CrmDatabaseManager writes account info, plans and persons, reads them back through a
 * newly created manager, and how a stored plan answers permission queries. Each test installs the
 * fake key store, then obtains a manager from reopen(). reopen() clears the manager's cached
 * static instance by reflection, so the next getInstance builds a new one. Data written by one
 * instance is therefore read through another.
 */
package com.garnelin.cirrusinsight.crm.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garnelin.cirrusinsight.crm.database.Plan.Permission;
import com.garnelin.cirrusinsight.crm.database.Plan.PermissionValue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FakeAndroidKeyStore;

/** The CRM database keeps what sign-in stores: account info, plan and persons. */
@RunWith(RobolectricTestRunner.class)
public class CrmDatabaseManagerTest {
    private CrmDatabaseManager db;

    @Before
    public void setUp() throws Exception {
        // Must come before reopen(), which creates the manager.
        FakeAndroidKeyStore.install();
        db = reopen();
    }

    /** A new manager (as after a restart) over the same files and key. */
    private static CrmDatabaseManager reopen() throws Exception {
        // Nulling mInstance forces getInstance to build a new manager; without it, the restart
        // test would read from the very object it wrote to.
        Field instance = CrmDatabaseManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return CrmDatabaseManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signInDataIsReadBackAfterRestart() throws Exception {
        db.updateAccountInfo(AccountInfo.fromJson(
                "{\"UserId\":\"005A\",\"OrgId\":\"00DA\",\"Email\":\"ann@example.com\"}"));
        Plan plan = Plan.fromJson("{\"id\":\"p1\",\"name\":\"Pro\",\"mobile_status\":\"trial\"}");
        // The checksum is set apart from the JSON and must still be there after the reopen.
        plan.setChecksum("c1");
        db.updatePlan(plan);
        db.addPerson(Person.fromJson("{\"email\":\"bob@example.com\",\"name\":\"Bob\",\"record_id\":\"003B\"}"));

        // Every assertion that follows reads only through this new instance.
        db = reopen();
        AccountInfo info = db.getAccountInfo();
        assertEquals("005A", info.getUserId());
        assertEquals("00DA", info.getOrgId());
        assertEquals("ann@example.com", info.getEmail());
        Plan stored = db.getPlan();
        assertEquals("Pro", stored.getName());
        assertEquals("c1", stored.getChecksum());
        assertEquals(Plan.MobileStatus.TRIAL, stored.getMobileStatus());
        Person bob = db.getPerson("bob@example.com");
        assertEquals("Bob", bob.getName());
        assertEquals("003B", bob.getRecordId());
    }

    @Test
    public void anotherUserReplacesTheAccountInfo() {
        db.updateAccountInfo(AccountInfo.fromJson("{\"UserId\":\"005A\"}"));
        // A second call with a different UserId leaves only 005B readable.
        db.updateAccountInfo(AccountInfo.fromJson("{\"UserId\":\"005B\"}"));
        assertEquals("005B", db.getAccountInfo().getUserId());
    }

    @Test
    public void userPermissionsComeOutAsStored() {
        // "up" reads back as UPSELL; MOBILE appears in permissions, yet the user map says "off"
        // and OFF is returned; CASES_LIST appears in neither and reads OFF.
        db.updatePlan(Plan.fromJson("{\"permissions\":[\"mobile\"],\"user_permissions\":"
                + "{\"email_tracking\":\"on\",\"flight_plans\":\"up\",\"mobile\":\"off\"}}"));
        Plan plan = db.getPlan();
        assertEquals(PermissionValue.ON, plan.getPermissionValue(Permission.EMAIL_TRACKING));
        assertEquals(PermissionValue.UPSELL, plan.getPermissionValue(Permission.FLIGHT_PLANS));
        assertEquals(PermissionValue.OFF, plan.getPermissionValue(Permission.MOBILE));
        assertEquals(PermissionValue.OFF, plan.getPermissionValue(Permission.CASES_LIST));
    }

    @Test
    public void withoutUserPermissionsThePlanListDecides() {
        // With no user_permissions, a listed permission reads ON and an unlisted one reads OFF.
        db.updatePlan(Plan.fromJson("{\"permissions\":[\"mobile\",\"inbox_apps\"]}"));
        Plan plan = db.getPlan();
        assertEquals(PermissionValue.ON, plan.getPermissionValue(Permission.INBOX_APPS));
        assertEquals(PermissionValue.OFF, plan.getPermissionValue(Permission.EMAIL_TRACKING));
    }

    @Test
    public void deleteAllLeavesAnEmptyDatabase() {
        db.updateAccountInfo(AccountInfo.fromJson("{\"UserId\":\"005A\"}"));
        // After deleteAll, getAccountInfo returns null rather than an empty object.
        db.deleteAll();
        assertNull(db.getAccountInfo());
    }
}
