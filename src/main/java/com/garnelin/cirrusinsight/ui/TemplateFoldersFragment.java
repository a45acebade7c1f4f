/*
 * Lists CRM template folders as options and passes the one tapped to the host activity, which must
 * implement OnTemplateFolderSelectedListener. On resume, an empty list shows the progress view and
 * requests templates. onTemplateFoldersReceived then fills the adapter once, putting a
 * recent-templates entry first when the local database reports templates. Row positions equal
 * indices into templateFolders, which is how onOptionSelected finds the folder.
 */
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
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.TemplateFolder;

import java.util.List;

import unnamed.OptionGroup;
import unnamed.OptionsAdapter;

public class TemplateFoldersFragment extends CrmErrorFragment implements OptionsAdapter.OnOptionSelectedListener{
    private static final String TAG = TemplateFoldersFragment.class.getSimpleName();

    private View progressView;
    private OptionsAdapter adapter;
    private List<TemplateFolder> templateFolders;
    private OnTemplateFolderSelectedListener listener;
    /**
     * Read once in onCreate. It decides whether a recent-templates entry is put at the top.
     */
    private boolean hasTemplates;

    public TemplateFoldersFragment() {}


    public static TemplateFoldersFragment newInstance() {
        return new TemplateFoldersFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_template_folders);
        // Only an empty adapter triggers a request, so coming back to a filled list does not fetch
        // again.
        if (adapter.getItemCount() == 0) {
            progressView.setVisibility(View.VISIBLE);
            CrmServiceTask.requestTemplates(getContext());
        }
    }


    @Override
    public void onOptionSelected(int position) {
        // The position indexes templateFolders directly. This works because the adapter's single
        // group was built in the same order, recent entry included.
        listener.onTemplateFolderSelected(templateFolders.get(position));
    }

    /**
     * Lists the received folders, preceded by a recent-templates entry
     * when templates exist.
     */
    @Override
    public void onTemplateFoldersReceived(int returnCode, List<TemplateFolder> templateFolders) {
        progressView.setVisibility(View.GONE);
        // Results are dropped when canShowError(-1) is false or the adapter already has rows, so
        // the list is filled at most once. The progress view is hidden in either case.
        if (!canShowError(-1) || adapter.getItemCount() > 0) {
            return;
        }
        this.templateFolders = templateFolders;
        if (hasTemplates) {
            TemplateFolder tf = new TemplateFolder();
            tf.setId("idRecent");
            tf.setName(getString(R.string.template_folder_recent));
            // Inserting into the received list keeps templateFolders in step with the rows. This
            // requires the passed list to be modifiable.
            templateFolders.add(0, tf);
        }
        int count = templateFolders.size();
        String names[] = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = templateFolders.get(i).getName();
        }
        OptionGroup group = new OptionGroup(null, names);
        adapter.addOptionGroup(group);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here, at attach time, with a
            // message naming the context.
            listener = (OnTemplateFolderSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnTemplateFolderSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new OptionsAdapter(this);
        // Evaluated once per creation, before any folders arrive.
        hasTemplates = CrmDatabaseManager.getInstance(getContext()).hasTemplates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crm_template_folders, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.setAdapter(adapter);
        progressView = view.findViewById(R.id.progress);
        return view;
    }


    public interface OnTemplateFolderSelectedListener {
        void onTemplateFolderSelected(TemplateFolder templateFolder);
    }
}
