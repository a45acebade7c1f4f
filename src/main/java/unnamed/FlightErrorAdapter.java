/*
 * A RecyclerView adapter that shows one text row per FlightError.Info, turning each error code
 * into a localized message. The isError flag, fixed at construction, gives every row the same
 * error or warning colour. The list is read on each bind, so it is shown as it stands at that
 * moment.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.FlightError;

import java.util.List;

/**
 * Lists the errors or warnings that keep a flight plan from starting for a recipient, in the error
 * or warning colour.
 */
public class FlightErrorAdapter extends RecyclerView.Adapter<FlightErrorAdapter.ViewHolder> {

    /**
     * Used for both the string and the colour resources.
     */
    private final Context context;
    private final List<FlightError.Info> infoList;
    private final boolean isError;

    public FlightErrorAdapter(Context context, List<FlightError.Info> infoList, boolean isError) {
        this.context = context;
        this.infoList = infoList;
        this.isError = isError;
    }

    /**
     * Each known code maps to a string resource. A code that matches none of the constants is
     * shown as the raw code text.
     */
    private String getMessage(FlightError.Info info) {
        String code = info.getCode();
        // A null plan name becomes empty, so the formatted message never contains the word "null".
        String planName = info.getFlightPlanName() != null ? info.getFlightPlanName() : "";
        // Two codes share the "in another flight" text, and only this text takes the plan name as
        // a format argument.
        if (FlightError.ERROR_IN_ANOTHER_FLIGHT.equals(code) || FlightError.ERROR_IN_FLIGHT.equals(code)) {
            return context.getString(R.string.flight_error_in_another_flight, planName);
        } else if (FlightError.ERROR_IN_THIS_FLIGHT.equals(code)) {
            return context.getString(R.string.flight_error_in_this_flight);
        } else if (FlightError.ERROR_ALREADY_EXISTS.equals(code)) {
            return context.getString(R.string.flight_error_already_exists);
        } else if (FlightError.ERROR_DUPLICATE_EMAIL.equals(code)) {
            return context.getString(R.string.flight_error_duplicate_email);
        } else if (FlightError.ERROR_OPTED_OUT_EMAIL.equals(code)) {
            return context.getString(R.string.flight_error_opted_out_email);
        } else if (FlightError.ERROR_OPTED_OUT_CALL.equals(code)) {
            return context.getString(R.string.flight_error_opted_out_call);
        } else if (FlightError.ERROR_OPTED_OUT_BOTH.equals(code) || FlightError.ERROR_OPTED_OUT.equals(code)) {
            return context.getString(R.string.flight_error_opted_out);
        }
        return code;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the platform's one-line layout. attachToRoot is false because RecyclerView adds the
        // row view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.text.setText(getMessage(infoList.get(position)));
        // The colour is set on every bind because holders are reused; with isError false it is the
        // warning colour.
        holder.text.setTextColor(ContextCompat.getColor(context, isError ? R.color.error : R.color.warning));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called and never reads the
        // null list.
        return infoList != null ? infoList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 is the id of the only TextView in simple_list_item_1.
            text = (TextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
