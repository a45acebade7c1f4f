/*
 * Shows a list of InboxApp entries in a spinner, with each row's text set to the app's label. The
 * closed spinner and its drop-down use different layouts, each inflated as a single TextView. Both
 * reuse recycled rows through a ViewHolder stored in the view's tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.InboxApp;

import java.util.List;

public class InboxAppAdapter extends ArrayAdapter<InboxApp> 
{
	private static final String TAG = 
		InboxAppSpinnerHelper.class.toString();
	
	private Context context;
	/**
	 * The same list passed to ArrayAdapter, read directly by position in both view methods.
	 */
	private List<InboxApp> apps;
	
	public InboxAppAdapter(Context context, List<InboxApp> apps) 
	{	
		super(context, R.layout.from_email_spinner_item, apps);
		this.context = context;
		this.apps = apps;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		if(null == convertView) 
		{
			convertView = LayoutInflater.from(context)
				.inflate(R.layout.from_email_dropdown_item, parent, false);
			ViewHolder holder = new ViewHolder();
			// The layout's root must be a TextView, or this cast fails.
			holder.label = (TextView)convertView;
			convertView.setTag(holder);
		}
		InboxApp app = apps.get(position);		
		// A recycled view already carries the holder that was set when it was first inflated.
		ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.label.setText(app.getLabel());
		
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		if(null == convertView) 
		{
			convertView = LayoutInflater.from(context)
				.inflate(R.layout.from_email_spinner_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.label = (TextView)convertView;
			convertView.setTag(holder);
		}
		InboxApp app = apps.get(position);
		
		ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.label.setText(app.getLabel());
        // With exactly one app, the row's compound drawables are removed.
        if (apps.size() == 1) {
        	holder.label.setCompoundDrawables(null, null, null, null);
        }

		return convertView;
	}
	
	private static class ViewHolder 
	{
		TextView label;
	}
	
	
}
