/*
 * Lets a user draw on a scratch pad for one question and stores each page as a PNG on external
 * storage. The folder is built from the logged-in username plus the assignable, work-record and
 * question ids in the arguments, and each page file is named by loadFile ("0" when the view first
 * appears). Loading decodes the file on a background task and hands the bitmap to the ScratchPad.
 * Saving runs in onPause: the pad's drawing is taken as bytes and written on another background
 * task. Eraser mode comes from a static flag on ScratchPadPagerFragment.
 */
package com.android.tenmarks.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.tenmarks.R;
import com.android.tenmarks.communication.ConnectedFragment;
import com.android.tenmarks.utils.LogUtils;
import com.android.tenmarks.utils.LoginUtils;
import com.android.tenmarks.widgets.ScratchPad;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScratchPadFragment extends ConnectedFragment {
	private static final String TAG = "ScratchPadPageFragment";
	private ScratchPad mScratchPad;
	private String mQuestionId;
	private long mWorkSheetDataAssignableId;
	private long mWorkRecordDataId;
	private String mUserName;
	private String mCurrentFileName;
	private boolean mBitmapLoaded;

	/**
	 * The bundle should hold the keys read in onViewCreated; missing keys fall back to 0 and an
	 * empty question id.
	 */
	public static ScratchPadFragment createInstance(final Bundle args) {
		final ScratchPadFragment frag = new ScratchPadFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scratchpad_page, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final Bundle b = getArguments();
		if (b != null) {
			mWorkSheetDataAssignableId = b.getLong(
					"wsdAssignableId", 0);
			mWorkRecordDataId = b.getLong(
					"workRecordDataId", 0);
			mQuestionId = b.getString("questionId", "");
		}

		mScratchPad = (ScratchPad) view.findViewById(R.id.scratchPad);
		// The first element of the returned array becomes a folder name in the load path.
		mUserName = LoginUtils.getUsernamePassword(getActivity())[0];

		setEraserMode(ScratchPadPagerFragment.sEraserMode);
		// onDestroyView clears mBitmapLoaded, so a recreated view loads page "0" again.
		if (!mBitmapLoaded) {
			loadFile("0");
		}

	}

	/**
	 * Stores the name first so later saves target the same file, and clears the pad so the
	 * previous page does not show while decoding.
	 */
	public void loadFile(String fileName) {
		mCurrentFileName = fileName;
		mScratchPad.reset();
		new ScratchPadLoaderTask().execute(mCurrentFileName);

	}

	public String getFileName() {
		return mCurrentFileName;
	}

	/**
	 * Recycles the pad's bitmap and nulls the field, so pending load callbacks and the public
	 * methods skip it afterwards.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mBitmapLoaded = false;
		mScratchPad.recycle();
		mScratchPad = null;
	}

	/**
	 * Saves before super.onPause, while the pad and its drawing still exist.
	 */
	@Override
	public void onPause() {
		saveScratchPad();
		super.onPause();
	}

	public void eraseAll() {
		if (mScratchPad != null) {
			mScratchPad.eraseAll();
		}
	}

	public void setEraserMode(boolean value) {
		if (mScratchPad != null) {
			mScratchPad.setEraserMode(value);
		}

	}

	/**
	 * A non-static inner class, so it reads the fragment's ids and user name when it runs.
	 */
	private class ScratchPadLoaderTask extends AsyncTask<String, Void, Bitmap> {

		private ScratchPadLoaderTask() {
			LogUtils.LOGD(TAG, "Inside ScratchPadLoaderTask ");
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			String path = null;
			Bitmap bmp = null;

			// Must match the folder from getStorageDirectory plus the page name and ".png", or
			// saved pages are never found again.
			path = Environment.getExternalStorageDirectory() + File.separator
					+ "tenmarks" + File.separator + "scratch_pads"
					+ File.separator + mUserName + File.separator
					+ mWorkSheetDataAssignableId + File.separator
					+ mWorkRecordDataId + File.separator + mQuestionId
					+ File.separator + params[0] + ".png";
			File f = new File(path);
			if (f.exists()) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inMutable = true;
				// Decodes a mutable bitmap so the pad can keep drawing on it, and keeps only the
				// alpha channel.
				opt.inPreferredConfig = Bitmap.Config.ALPHA_8;
				opt.inDither = false;
				bmp = BitmapFactory.decodeFile(path, opt);
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The view may have been destroyed during decoding. A missing or undecodable file
			// resets the pad to blank.
			if (mScratchPad != null) {
				if (result != null) {
					mBitmapLoaded = true;
					mScratchPad.setBitmap(result);
				} else {
					mScratchPad.reset();
				}
			}
		}
	}

	/**
	 * Nothing is saved when there is no pad, no drawing stream or no usable storage folder. The
	 * file name is captured now so a later loadFile cannot redirect the pending write. markSaved
	 * runs as soon as the write task starts, not when the write finishes.
	 */
	public void saveScratchPad() {
		if (mScratchPad != null) {
			final ByteArrayOutputStream out = mScratchPad
					.getDrawingCacheStream();
			if (out == null) {
				return;
			}
			final File dirScratchPad = getStorageDirectory();
			if (dirScratchPad == null) {
				return;
			}
			final String fileName = mCurrentFileName;

			new AsyncTask<ByteArrayOutputStream, Void, Void>() {

				@Override
				protected Void doInBackground(ByteArrayOutputStream... params) {
					FileOutputStream fos = null;
					try {
						final File file = new File(dirScratchPad, fileName
								+ ".png");
						// false truncates any earlier save of this page instead of appending.
						fos = new FileOutputStream(file, false);
						params[0].writeTo(fos);
						LogUtils.LOGD(TAG, "bitmap is not null from drawing cache:");
						LogUtils.LOGD(TAG, "--saved scratch pad to: "
								+ file.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Both streams are closed only when the file stream opened.
						if (fos != null) {
							try {
								params[0].close();
								fos.flush();
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void aVoid) {
					super.onPostExecute(aVoid);
				}
			}.execute(out);
			mScratchPad.markSaved();
		}
	}

	/**
	 * Returns null when external storage is not mounted or the folder cannot be created; mkdirs
	 * returns false for an existing folder, so isDirectory accepts that case.
	 */
	private File getStorageDirectory() {

		final File result;

		final String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			result = null;
		} else {
			String scratchPadPath = Environment.getExternalStorageDirectory()
					+ File.separator + "tenmarks" + File.separator
					+ "scratch_pads" + File.separator
					+ LoginUtils.getUsernamePassword(getActivity())[0]
					+ File.separator + mWorkSheetDataAssignableId
					+ File.separator 

					+ mWorkRecordDataId + File.separator + mQuestionId;
			File onDiskDir = new File(scratchPadPath);
			if (onDiskDir.mkdirs() || onDiskDir.isDirectory()) {
				result = onDiskDir;
			} else {
				result = null;
			}
		}

		return result;
	}

}
