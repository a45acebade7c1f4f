/*
 * Shows flight plans in a RecyclerView, one row per list entry with its name, and forwards a
 * tapped row's plan to an optional listener.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;

import java.util.List;

public class FlightPlanAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private OnFlightPlanClickListener listener;
    /**
     * Held by reference; getItemCount and binding read it live, so changes made through another
     * reference show up only when the view is refreshed.
     */
    private final List<FlightPlan> flightPlans;

    public interface OnFlightPlanClickListener {
        void onFlightPlanClicked(FlightPlan flightPlan);
    }

    private class FlightPlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;

        FlightPlanViewHolder(View itemView) {
            super(itemView);
            // The name view is found by an id from the com.android.ex.chips R class inside the
            // inflated flight_plan_list_item row.
            this.nameText = (TextView) itemView.findViewById(com.android.ex.chips.R.id.text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives -1 when the holder has no current position, for example
            // while its row is being removed; such taps are dropped.
            int position = getAdapterPosition();
            if (position != -1) {
                FlightPlan plan = flightPlans.get(position);
                // With no listener set, a tap is ignored.
                if (listener != null) {
                    listener.onFlightPlanClicked(plan);
                }
            }
        }
    }

    public FlightPlanAdapter2(List<FlightPlan> flightPlans) {
        this.flightPlans = flightPlans;
    }

    public void setListener(OnFlightPlanClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.flightPlans.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FlightPlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.flight_plan_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FlightPlanViewHolder) holder).nameText.setText(this.flightPlans.get(position).getName());
    }
}
