/*
 * Shows a certificate passed in the arguments under CERTIFICATE, filling in the signed-in user's
 * name from LoginUtils and the certificate's title, completion date and classroom name. The print
 * button captures the aspect-ratio container as a bitmap from its drawing cache and sends it to
 * PrintHelper in landscape fill mode.
 */
package com.android.tenmarks.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.print.PrintHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.responses.Certificate;
import com.android.tenmarks.utils.CloudUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.widgets.AspectRatioLayout;

import java.text.DateFormat;
import java.util.Date;

public class FullCertificateFragment extends Fragment {

    /**
     * Argument key. The value must be a Serializable Certificate, because onViewCreated reads its
     * fields without a null check.
     */
    public static final String CERTIFICATE = "certificate";

    private Button mBtnPrint;

    private Certificate mCertificate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCertificate = (Certificate) getArguments().getSerializable(CERTIFICATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_full_certificate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CloudUtils.setWindyClouds(view.findViewById(R.id.clouds));

        final AspectRatioLayout aspectRatioLayout = (AspectRatioLayout) view.findViewById(R.id.aspectRatioContainer);
        // The cache is enabled early so the laid-out container can be captured when printing.
        aspectRatioLayout.setDrawingCacheEnabled(true);
        aspectRatioLayout.setKeyboardVisibilityChangedListener(new AspectRatioLayout.OnKeyboardVisibilityListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {

            }
        });

        TextView name = (TextView) view.findViewById(R.id.username);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView date = (TextView) view.findViewById(R.id.date);

        name.setText(LoginUtils.getFirstName() + " " + LoginUtils.getLastName());
        title.setText(mCertificate.title);
        // completedAt is taken as epoch milliseconds and formatted in the default locale's date
        // style.
        date.setText(DateFormat.getDateInstance().format(new Date(mCertificate.completedAt)));

        TextView grade = (TextView) view.findViewById(R.id.grade);
        grade.setText(mCertificate.classroomName);

        mBtnPrint = (Button) view.findViewById(R.id.btn_print);
        mBtnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before layout the measured size is zero, so printing is skipped rather than
                // capturing an empty bitmap.
                int width = aspectRatioLayout.getMeasuredWidth();
                int height = aspectRatioLayout.getMeasuredHeight();
                if (width > 0 && height > 0) {
                    aspectRatioLayout.setDrawingCacheEnabled(true);
                    // Builds the cache from the container's current drawing, so the bitmap
                    // reflects what is on screen at the moment of the click.
                    aspectRatioLayout.buildDrawingCache();
                    Bitmap bitmap = aspectRatioLayout.getDrawingCache();
                    PrintHelper certPrinter = new PrintHelper(getActivity());
                    // Fill mode scales the bitmap to cover the page, cropping if the ratios
                    // differ, and the orientation is landscape.
                    certPrinter.setScaleMode(PrintHelper.SCALE_MODE_FILL);
                    certPrinter.setOrientation(PrintHelper.ORIENTATION_LANDSCAPE);
                    // The first argument names the print job shown by the system print dialog.
                    certPrinter.printBitmap("TenMarks-Certificate", bitmap);
                }
            }
        });
    }
}
