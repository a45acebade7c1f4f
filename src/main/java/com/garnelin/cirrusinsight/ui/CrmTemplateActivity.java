/*
 * Lets the user choose a template and returns it to the caller. The screen starts with the folder
 * list. Choosing a folder replaces it with that folder's template list, and choosing a template
 * replaces that with a merge fragment built from the template and the who and what ids in the
 * launching intent. Each step is added to the back stack with slide animations. Merging finishes
 * the activity with RESULT_OK and the template's string form plus both ids. The navigation icon
 * becomes a left arrow inside a folder and returns to a close icon once the back stack is empty.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Template;
import com.garnelin.cirrusinsight.crm.database.TemplateFolder;

public class CrmTemplateActivity extends BaseActivity
        implements TemplateFoldersFragment.OnTemplateFolderSelectedListener,
                   TemplateListFragment.TemplateSelectionListener,
                   CrmTemplateFragment.OnMergeTemplateListener {
    private static final String LOG_TAG = CrmTemplateActivity.class.getSimpleName();

    @Override
    public void onTemplateSelected(final Template template) {
        // The who and what ids come from the intent that launched this activity, not from the
        // selection. Each is null when its extra is absent.
        final Intent intent = getIntent();
        final String whoId = intent.getStringExtra("extraWhoId");
        final String whatId = intent.getStringExtra("extraWhatId");
        final Fragment templateFragment = CrmTemplateFragment.newInstance(template, whoId, whatId);

        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right)
            .replace(R.id.container, templateFragment)
              .addToBackStack(null)
              .commit();
    }

    @Override
    public void onMergeTemplate(final Template template, final String whoId, final String whatId) {
        final Intent resultIntent = new Intent();
        // The template is passed in its toString form, so the caller must read it back from that
        // string.
        resultIntent.putExtra("resultTemplate", template.toString());
        resultIntent.putExtra("resultWhoId", whoId);
        resultIntent.putExtra("resultWhatId", whatId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onTemplateFolderSelected(final TemplateFolder folder) {
        setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
        getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right,
                    R.anim.exit_to_left,
                    R.anim.enter_from_left,
                    R.anim.exit_to_right)
            .replace(R.id.container, TemplateListFragment.newInstance(folder.getId()))
            .addToBackStack(null)
            .commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Checked after super has popped the stack, so zero means the folder list is showing
        // again.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setNavigationIconRes(R.drawable.ic_close_20dp);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);

        applyTheme(1);
        setNavigationIconRes(R.drawable.ic_close_20dp);

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the fragment manager restores the container's fragment, so the folder list
        // is added only when the container is empty; this avoids stacking a second copy.
        if (fragmentManager.findFragmentById(R.id.container) == null) {
            fragmentManager.beginTransaction().add(R.id.container, TemplateFoldersFragment.newInstance()).commit();
        }
    }
}
