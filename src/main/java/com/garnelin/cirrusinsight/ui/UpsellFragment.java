/*
 * Shows an upsell screen with a name and graphic for the Plan.Permission passed as an argument,
 * plus a contact button. The button opens a web page in any app that can view it and otherwise
 * shows a toast. Either way it then finishes the host activity.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Plan;

public class UpsellFragment extends BaseFragment {

    // Data;
    private Plan.Permission permission;

    private int getFeatureName(Plan.Permission permission) {
        // FLIGHT_PLANS is the only mapped permission. Every other permission yields 0.
        switch (permission) {
            case FLIGHT_PLANS:
                return R.string.feature_flight_plans;
            default:
                return 0;
        }
    }

    private int getFeatureGraphic(Plan.Permission permission) {
        switch (permission) {
            case FLIGHT_PLANS:
                return R.drawable.upsell_flight_plans;
            default:
                return 0;
        }
    }

    public static UpsellFragment newInstance(Plan.Permission permission) {
        UpsellFragment f = new UpsellFragment();

        Bundle args = new Bundle();
        // The enum is stored as a Serializable under the key that onCreate casts back.
        args.putSerializable("argPermission", permission);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        permission = (Plan.Permission) args.getSerializable("argPermission");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_upsell, container, false);

        // Display the feature type and graphic.
        TextView featureNameTextView = (TextView) contentView.findViewById(R.id.featureName);
        int featureName = getFeatureName(permission);
        featureNameTextView.setText(featureName);

        ImageView featureImageView = (ImageView) contentView.findViewById(R.id.featureGraphic);
        int feature = getFeatureGraphic(permission);
        featureImageView.setImageResource(feature);

        contentView.findViewById(R.id.contactAdmin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String url = "https://www.crm-vendor.example/flight-plans";
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // The check makes sure some app can handle ACTION_VIEW before startActivity runs,
                // so a device with no browser gets a toast instead.
                if (intent.resolveActivity(getContext().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), R.string.unsupported_web_links, Toast.LENGTH_SHORT).show();
                }
                // The host activity is finished in both branches.
                getActivity().finish();
            }
        });

        return contentView;
    }
}
