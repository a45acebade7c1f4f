/*
 * Keeps an in-memory array of override values parallel to Plan.Permission.values(), loaded from
 * AppPreferences in the constructor and again on refresh. Every change goes through setValue,
 * which updates the array and the stored preference together; the adapter then notifies
 * RecyclerView so the rows rebind. Each row uses the stock two-line layout, with the permission
 * name above and its value, or "-" when there is no override, below.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.crm.database.Plan;

/**
 * Lists every plan permission with its developer override; a tap moves the override on through
 * plan value (none), on, off and upsell. The overrides are kept in AppPreferences.
 */
public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.ViewHolder> {

    /**
     * Order of the tap cycle, where null stands for no override; onClick finds the current value
     * here and steps to the next, wrapping from UPSELL back to null.
     */
    private static final Plan.PermissionValue[] CYCLE = {
            null, Plan.PermissionValue.ON, Plan.PermissionValue.OFF, Plan.PermissionValue.UPSELL
    };

    private final Context context;
    /**
     * values[i] belongs to permissions[i], both arrays have the same length, and a row's position
     * is the index into both.
     */
    private final Plan.Permission[] permissions = Plan.Permission.values();
    private final Plan.PermissionValue[] values;

    public PermissionsAdapter(Context context) {
        this.context = context;
        values = new Plan.PermissionValue[permissions.length];
        load();
    }

    private void load() {
        AppPreferences prefs = AppPreferences.getInstance(context);
        for (int i = 0; i < permissions.length; i++) {
            values[i] = prefs.getDevPermission(permissions[i]);
        }
    }

    private void setValue(int position, Plan.PermissionValue value) {
        // Updating the array and the preference in one place keeps the shown list and the stored
        // overrides in step.
        values[position] = value;
        AppPreferences.getInstance(context).setDevPermission(permissions[position], value).commit();
    }

    /**
     * Reads the overrides back from the preferences.
     */
    public void refresh() {
        load();
        notifyDataSetChanged();
    }

    /**
     * Turns every permission on, or, when all are on already, clears every override.
     */
    public void toggleAll() {
        // allOn starts true and stays true only if every value is ON, so a single null, OFF or
        // UPSELL makes the second loop set all to ON instead of clearing them.
        boolean allOn = true;
        for (Plan.PermissionValue value : values) {
            allOn &= value == Plan.PermissionValue.ON;
        }
        for (int i = 0; i < permissions.length; i++) {
            setValue(i, allOn ? null : Plan.PermissionValue.ON);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(permissions[position].toString());
        Plan.PermissionValue value = values[position];
        holder.value.setText(value != null ? value.toString() : "-");
    }

    @Override
    public int getItemCount() {
        return permissions.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(android.R.id.text1);
            value = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // A tap on a row that is being removed or not yet laid out has no position; returning
            // here keeps the arrays from being indexed with -1.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Example: current OFF sits at index 2, so next is 3 and the value becomes UPSELL;
            // from UPSELL, (3 + 1) % 4 = 0 gives null. A value not found in CYCLE leaves next at
            // 0, so the override resets to null.
            int next = 0;
            for (int i = 0; i < CYCLE.length; i++) {
                if (CYCLE[i] == values[position]) {
                    next = (i + 1) % CYCLE.length;
                }
            }
            setValue(position, CYCLE[next]);
            notifyItemChanged(position);
        }
    }
}
