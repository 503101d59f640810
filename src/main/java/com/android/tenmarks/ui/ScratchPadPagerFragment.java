/*
 * Shows a scratch-paper panel with a pointer cone aimed at the on-screen element whose bounds
 * arrive in the arguments, and hosts a ScratchPadFragment child that does the drawing. onCreate
 * reads the anchor bounds and the optional draw bounds. onCreateView picks a top or bottom layout,
 * sizes a spacer and margins once layout has run, and builds the cone. onViewCreated wires the
 * labels, the pencil and eraser switch, erase-all, close, and three page toggles. Each toggle
 * saves the current page before loading another. The eraser choice lives in a static field, so the
 * next instance starts in the same mode.
 */
package com.android.tenmarks.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.tenmarks.R;
import com.android.tenmarks.TextDialog;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.tracking.TrackScreen;
import com.android.tenmarks.tracking.TrackingService;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.utils.ResourceUtils;
import com.android.tenmarks.utils.WindowUtils;
import com.android.tenmarks.widgets.ShadowedConeDrawable;

public class ScratchPadPagerFragment extends ConnectedFragment {
    public static final String TAG = ScratchPadPagerFragment.class.getName();
    
    /**
     * Width of the anchor bounds, passed to the cone so its base matches the anchor.
     */
    private int mAnchorWidth;
    /**
     * Optional bounds, in window coordinates, that the scratch pad background is squeezed into
     * through margins.
     */
    private Rect drawLocationBounds;
    
    public static final String PAGE_FILE_0 = "0";
    public static final String PAGE_FILE_1 = "1";
    public static final String PAGE_FILE_2 = "2";
    private String mLanguageName = "ENGLISH";
    private boolean isSpanish = false;
    private ShadowedConeDrawable mCone;
    private TextView mPencil;
    private TextView mEraser;
    private TextView mEraseAll;

    private OnScratchPadCommandListener mScratchPadCommandListener;

    private ToggleButton mScratchPad1;
    private ToggleButton mScratchPad2;
    private ToggleButton mScratchPad3;
    /**
     * Shared by every instance and reapplied in onViewCreated, so a reopened scratch pad keeps the
     * last pencil or eraser choice.
     */
    public static boolean sEraserMode = false;
    
    private Rect sourceBounds;
    
	/**
	 * Left and top of the anchor; the left value becomes relative to drawLocationBounds in
	 * onCreateView when those bounds are given.
	 */
	private int[] arrAnchorLocation = new int[2];
    
    public static ScratchPadPagerFragment createInstance(Bundle args){
    	ScratchPadPagerFragment fragment = new ScratchPadPagerFragment();
    	fragment.setArguments(args);
    	return fragment;
    }
    
    public interface OnScratchPadCommandListener {
        boolean onHideScratchPad();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(null != bundle) {
        	// onCreateView reads sourceBounds without a null check, so the arguments must carry
        	// "sourceBounds".
        	if(bundle.containsKey("sourceBounds")) {
        		Rect bounds = bundle.getParcelable("sourceBounds");
        		sourceBounds = bounds;
        		arrAnchorLocation[0] = sourceBounds.left;
				arrAnchorLocation[1] = sourceBounds.top;
        		mAnchorWidth  = bounds.width();
        	}
        	
        	// Check to see if we were passed a bounds in which the view should be drawn
        	if(bundle.containsKey("drawAtLocation")) {
        		drawLocationBounds = bundle.getParcelable("drawAtLocation");
        	}
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity is the only receiver of the hide request, so attaching to any other
        // activity fails at once.
        if (!(activity instanceof OnScratchPadCommandListener)) {
            throw new IllegalStateException(activity.getClass().getName()
                    + " must implement " + OnScratchPadCommandListener.class.getName());
        }
        mScratchPadCommandListener = (OnScratchPadCommandListener) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped on detach so a late close click sends no hide request to a departed activity;
        // onClosedPressed checks for null.
        mScratchPadCommandListener = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        
        
        final Rect parentVisibleBounds = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(parentVisibleBounds);
	    // Space from the anchor's top down to the visible bottom.
	    int sparentHeight = parentVisibleBounds.bottom - sourceBounds.top;
	    
	    boolean isSourceAtWinTop = false;
	    // True when there is more room below the anchor's top than above it. With a bottom of
	    // 1200, a top of 300 gives 900 > 300, so it is true; a top of 800 gives 400 > 800, so it
	    // is false.
	    if(sparentHeight > sourceBounds.top) {
	    	isSourceAtWinTop = true;
	    }
        
        int spacerOffset;
        final View view;
        if(isSourceAtWinTop) {
        	view = inflater.inflate(R.layout.fragment_scratchpad_anchor_top, null);
        	// Spacer reaches the anchor's vertical middle, less the status bar. A top of 300,
        	// height 80 and status bar 50 give 300 + 40 - 50 = 290.
        	spacerOffset = (arrAnchorLocation[1] + sourceBounds.height()/2) - WindowUtils.getStatusBarHeight(getActivity().getWindow());
        	
        } else {
        	view = inflater.inflate(R.layout.fragment_scratchpad_anchor_down, null);
        	// Spacer spans from the anchor's top to the visible bottom, less the status bar. A
        	// bottom of 1200, top of 800 and status bar 50 give 350.
        	spacerOffset = (parentVisibleBounds.bottom - arrAnchorLocation[1]) - WindowUtils.getStatusBarHeight(getActivity().getWindow());
        }
		
	    // Stays hidden until the posted block has set the margins and spacer height, then is
	    // shown.
	    view.setVisibility(View.INVISIBLE);
	    final View spacerView = view.findViewById(R.id.spacer);
	    final View scratchPadBg = view.findViewById(R.id.scratchPadBg);
	    
	    final int spacerHeight = spacerOffset;
	    // Posted so the changes run after the view is attached and has layout params from its
	    // parent.
	    view.post(new Runnable() {

			@Override
			public void run() {		        

		        if(drawLocationBounds != null) {
		        	View bg = view.findViewById(R.id.scratchPadBg);
		        	
		        	// By default, the spacer is positioned to anchor the width/height of the button,
		        	// as well as the position. We need to convert the passed-in bounds and alter
		        	// the positioning to it's correct place.
		        	
		        	ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)bg.getLayoutParams();
		        	
		        	// 16dp converted to pixels for the current screen density.
		        	final int EXTRA_MARGIN = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		        	
		        	// The bottom margin should match the bottom anchor location
		        	int bottomMargin = parentVisibleBounds.bottom + EXTRA_MARGIN - drawLocationBounds.bottom;
		        	int rightMargin = parentVisibleBounds.right + EXTRA_MARGIN - drawLocationBounds.right;
		        	
		        	// The left margin follows the left edge of the draw bounds
		        	int leftMargin = drawLocationBounds.left + EXTRA_MARGIN;
		        	
		        	lp.setMargins(leftMargin, 0, rightMargin, bottomMargin);
		        }
			    
			    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)spacerView.getLayoutParams();
			    params.height = spacerHeight;
			    
			    // Layout params were changed in place, so a new layout pass is needed for them to
			    // take effect.
			    view.requestLayout();
			    view.setVisibility(View.VISIBLE);
			 }
		   });
	    
	    
	    if(drawLocationBounds != null) {
	    	// Makes the cone's x position relative to the shifted background. A source left of 500
	    	// with a draw left of 100 puts the cone at 400.
	    	arrAnchorLocation[0] -= drawLocationBounds.left;
	    }
	    mCone = new ShadowedConeDrawable(getActivity(), R.drawable.scratchpaper_repeatable_tile_bg, arrAnchorLocation[0], mAnchorWidth, isSourceAtWinTop);
	    // Lets the drawable ask the view to redraw when it changes, such as through setAlpha.
	    mCone.setCallback(view);
	    scratchPadBg.setBackgroundDrawable(mCone);
	    
	    
        return view;
    }
    
    private void hideQuestion() {
        // Fully opaque cone while the question is hidden.
        mCone.setAlpha(255);
    }
    
    private void showQuestion() {
        // Partly see-through cone, alpha 150 of 255, while the question is shown.
        mCone.setAlpha(150);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mLanguageName = LoginUtils.getSelectedClassroomLanguageName(getActivity(), true);
		// Every label below is looked up in Spanish or English through ResourceUtils based on this
		// flag.
		isSpanish = mLanguageName.equalsIgnoreCase("SPANISH") ? true : false;
		
        hideQuestion();

        final TextView showHideQuestion = (TextView) view.findViewById(R.id.showHideQuestion);
        showHideQuestion.setText(
            	ResourceUtils.getResourceString(getActivity(), isSpanish, 
            	R.string.scratchpaper_label_show_question));
        // The tag holds the toggle's state; "show" means the next click reveals the question.
        showHideQuestion.setTag("show");

        showHideQuestion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Any tag other than "show" switches to the hidden state.
            	String tag = (String) v.getTag();
            	if ("show".equals(tag)) {
            		v.setTag("hide");
                	showHideQuestion.setText(
                	ResourceUtils.getResourceString(getActivity(), isSpanish,
                        	R.string.scratchpaper_label_hide_question));
            		showQuestion();
            	} else {
            		v.setTag("show");
                	showHideQuestion.setText(ResourceUtils.getResourceString(getActivity(), isSpanish,
                            R.string.scratchpaper_label_show_question));
            		hideQuestion();
            	}
            }
        });

        mPencil = (TextView)view.findViewById(R.id.pencil);
        mEraser = (TextView)view.findViewById(R.id.eraser);
        mEraseAll = (TextView)view.findViewById(R.id.eraseAll);
        
        mPencil.setText(
        		ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.scratchpaper_label_pencil));
        
        mEraser.setText(
        		ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.scratchpaper_label_eraser));
        
        mEraseAll.setText(
        		ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.scratchpaper_label_erase_all));
        
        mPencil.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleEraser(false);
			}
        });
        
        mEraser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleEraser(true);
			}
        });

        mEraseAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEraseAllAlert();
			}
        });

        TextView labelPage = (TextView) view.findViewById(R.id.label_page);
        labelPage.setText(
        	ResourceUtils.getResourceString(getActivity(), isSpanish, 
        	R.string.scratchpaper_label_page));

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                onClosedPressed();
            }
        });

        // The three toggles act as a single choice. Checking one saves the open page, loads that
        // page's file and unchecks the other two. Unchecking the page that is loaded checks it
        // again, so one page always stays selected.
        mScratchPad1 = (ToggleButton) view.findViewById(R.id.scratchPad1);
        mScratchPad1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final ScratchPadFragment fragment = getScratchPadFragment();
                if (null != fragment) {
                	if(isChecked) {
                		fragment.saveScratchPad();
                		// Loading comes before the other toggles are unchecked. Their listeners
                		// then compare against the new file name and do not check themselves
                		// again, as long as getFileName reports the file just loaded.
                		fragment.loadFile(PAGE_FILE_0);
                		mScratchPad2.setChecked(false);
                		mScratchPad3.setChecked(false);
                	} else {
                		if(PAGE_FILE_0.equals(fragment.getFileName())) {
                			mScratchPad1.setChecked(true);
                		}
                	}
                }
            }
        });

        mScratchPad2 = (ToggleButton) view.findViewById(R.id.scratchPad2);
        mScratchPad2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final ScratchPadFragment fragment = getScratchPadFragment();
                if (null != fragment) {
                	if(isChecked) {
                		fragment.saveScratchPad();
                        fragment.loadFile(PAGE_FILE_1);
	                	mScratchPad1.setChecked(false);
	                	mScratchPad3.setChecked(false);
                	} else {
                		if(PAGE_FILE_1.equals(fragment.getFileName())) {
                			mScratchPad2.setChecked(true);
                		}
                	}
                }
            }
        });

        mScratchPad3 = (ToggleButton) view.findViewById(R.id.scratchPad3);
        mScratchPad3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                final ScratchPadFragment fragment = getScratchPadFragment();
                if (null != fragment) {
                	if(isChecked) {
                		fragment.saveScratchPad();
                        fragment.loadFile(PAGE_FILE_2);
	                	mScratchPad1.setChecked(false);
	                	mScratchPad2.setChecked(false);
                	} else {
                		if(PAGE_FILE_2.equals(fragment.getFileName())) {
                			mScratchPad3.setChecked(true);
                		}
                	}
                }
            }
        });

        // The child receives the same arguments. The commit runs later, so getScratchPadFragment
        // can still return null in the line below.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.pagerScratchPad, ScratchPadFragment.createInstance(getArguments()))
                .commit();
        
        // Reapplies the shared mode so the button highlight matches the last choice.
        handleEraser(sEraserMode);
    }

    private ScratchPadFragment getScratchPadFragment() {
        return (ScratchPadFragment) getChildFragmentManager().findFragmentById(R.id.pagerScratchPad);
    }

    private void onClosedPressed() {
        // The open page is saved before the host is asked to hide the scratch pad, so no strokes
        // are lost on close.
        final ScratchPadFragment fragment = getScratchPadFragment();
        if(null != fragment) {
            fragment.saveScratchPad();
        }
        if(null != mScratchPadCommandListener) {
        	mScratchPadCommandListener.onHideScratchPad();
        }
    }

    @Override
    public void onResume() {
    	// Tracking Calls.
    	TrackingService.trackScreen(TrackScreen.GAScreen.SCRATCH_PAPER);

    	
        super.onResume();
    }
    
    /**
     * Matches the erase-all dialog's answer in onActivityResult.
     */
    private static final int ERASE_ALL_ALERT_REQ_CODE = 902;
    private void handleEraseAll() {
        final ScratchPadFragment fragment = getScratchPadFragment();
        if(null != fragment) {
        	fragment.eraseAll();
        }
    }
    
    private void showEraseAllAlert() {
    	// getActivity and getFragmentManager need an attached fragment, so clicks after removal
    	// show nothing.
    	if(isAdded()){
	  		  DialogFragment dlg = TextDialog.createInstance(
	  				ResourceUtils.getResourceString(getActivity(), isSpanish,	
	  						R.string.fragment_scratch_paper_erase_all_alert_msg), 
	  						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.general_label_yes),
	  						ResourceUtils.getResourceString(getActivity(), isSpanish, R.string.general_label_no), 
	  						true, -1);
	  		  
	  		  // Lets the dialog report back to this fragment's onActivityResult under
	  		  // ERASE_ALL_ALERT_REQ_CODE.
	  		  dlg.setTargetFragment(this, ERASE_ALL_ALERT_REQ_CODE);
	  		  dlg.setCancelable(false);
	  		  dlg.show(getFragmentManager(), "TextDialog");
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode == ERASE_ALL_ALERT_REQ_CODE) {
    		// Only a positive answer erases; any other result leaves the page as it is.
    		if(resultCode == Activity.RESULT_OK) {
    			handleEraseAll();
    		}
    	}
    }
    
    private void handleEraser(boolean erase) {
    	sEraserMode = erase;
    	final int paddingPX = getResources().getDimensionPixelOffset(R.dimen.eight_dp); 
    	if(erase) {
    		mEraser.setBackgroundResource(R.drawable.scratchpad_numbtn_normal);
    		mPencil.setBackgroundResource(R.drawable.selectable_background_tm);
    	} else {
    		mPencil.setBackgroundResource(R.drawable.scratchpad_numbtn_normal);
    		mEraser.setBackgroundResource(R.drawable.selectable_background_tm);
    	}
    	// Setting a background can replace padding with the drawable's own, so the eight_dp
    	// horizontal padding is set again afterward.
    	mEraser.setPadding(paddingPX, 0, paddingPX, 0);
    	mPencil.setPadding(paddingPX, 0, paddingPX, 0);
    	
        final ScratchPadFragment fragment = getScratchPadFragment();
        if(null != fragment) {
        	// Without a child, only the static sEraserMode keeps the choice.
        	fragment.setEraserMode(erase);
        }
    }
}
