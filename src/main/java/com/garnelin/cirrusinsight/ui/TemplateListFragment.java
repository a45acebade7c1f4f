package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Template;
import com.garnelin.cirrusinsight.ui.widget.LinearDividerDecoration;

import java.util.List;

import unnamed.OptionsAdapter;
import unnamed.TemplateAdapter;

/**
 * Fragment used to display CRM templates. Must be given a template folder ID
 * to display.
 */
public class TemplateListFragment extends CrmErrorFragment implements
        OptionsAdapter.OnOptionSelectedListener,
        TemplateAdapter.Callback
{
    /**
     * Unused within this class.
     */
    private static final String TAG = TemplateListFragment.class.getSimpleName();

    /**
     * Read from the arguments in onCreate and compared with the folder ID of each response, so
     * replies for other folders are ignored.
     */
    private String templateFolderId;
    private View progressView;
    private View emptyView;
    /**
     * Null means no response has been applied yet; onResume uses this to decide whether to request
     * the folder again.
     */
    private List<Template> templates;
    private TemplateAdapter templateAdapter;
    private TemplateSelectionListener selectionListener;

    /**
     * Container activity must implement this interface so we can retrieve
     * the selected template.
     */
    public interface TemplateSelectionListener {
        public void onTemplateSelected(Template template);
    }

    /**
     * Create new fragment and initialize it with the given template folder ID.
     *
     * @param templateFolderId CRM template folder ID
     * @return the newly allocated fragment
     */
    public static TemplateListFragment newInstance(String templateFolderId) {
        TemplateListFragment fragment = new TemplateListFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate.
        args.putString("argTemplateFolderId", templateFolderId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitleResource(R.string.title_templates);

        // Only requests when nothing has been received, so resuming reuses the list already held
        // by this instance instead of reloading.
        if (templates == null) {
            progressView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            CrmServiceTask.requestTemplateFolder(getContext(), templateFolderId);
        }
    }

    @Override
    public void onOptionSelected(int position) {
        // The position indexes this list directly, so it relies on the adapter showing the same
        // list, in the same order, that was stored in onTemplatesReceived.
        Template template = templates.get(position);
        selectionListener.onTemplateSelected(template);
    }

    //------------------------------------------------------------------------
    // Cloud service callbacks
    //------------------------------------------------------------------------

    @Override
    public void onTemplatesReceived(int statusCode,
                                    String templateFolderId,
                                    List<Template> templates)
    {
        // Hidden for every response, including ones that are then ignored.
        progressView.setVisibility(View.GONE);

        // Throws if no folder ID was passed to newInstance. A reply for a different folder leaves
        // the list and empty view unchanged.
        if (canShowError(-1) && this.templateFolderId.equals(templateFolderId)) {
            this.templates = templates;
            templateAdapter.setTemplates(templates);

            // A null list from the callback would throw here, after it has already been handed to
            // the adapter.
            if (templates.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    //------------------------------------------------------------------------
    // Fragment lifecycle methods
    //------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement TemplateSelectionListener; otherwise attaching fails with a
        // ClassCastException.
        try {
            selectionListener = (TemplateSelectionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnTemplateSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Created here, before onCreateView, so the same adapter and its data are reattached when
        // the view is rebuilt.
        templateAdapter = new TemplateAdapter(this);

        Bundle args = getArguments();
        templateFolderId = args.getString("argTemplateFolderId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View v = inflater.inflate(R.layout.fragment_crm_templates, container, false);
        RecyclerView recyclerView =
                (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(templateAdapter);

        recyclerView.addItemDecoration(new LinearDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL, 1));

        progressView = v.findViewById(R.id.progress);
        emptyView = v.findViewById(R.id.listEmpty);

        return v;
    }
}
