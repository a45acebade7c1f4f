package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.crm.database.Template;

import java.util.List;

/**
 * The templates of a folder by name, one option each, in the order of the list given; a tapped
 * template is reported by its index in that list.
 */
public class TemplateAdapter extends OptionsAdapter {

    /** The host of the list, told the index of the tapped template. */
    public interface Callback extends OnOptionSelectedListener {
    }

    public TemplateAdapter(Callback callback) {
        super(callback);
    }

    /** Shows templates in place of the rows shown before. */
    public void setTemplates(List<Template> templates) {
        items.clear();
        selectedPosition = RecyclerView.NO_POSITION;
        if (templates != null) {
            for (Template template : templates) {
                items.add(new OptionItem(false, template.getName()));
            }
        }
        notifyDataSetChanged();
    }
}
