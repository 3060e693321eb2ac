/*
 * Shows a first-run dialog with four check boxes: three choose which content sections to enable
 * and one limits networking to WiFi. OK with any box ticked rewrites every section's enabled flag
 * in the database and, if the WiFi box is ticked, stores "WiFi" for two network preferences. OK
 * with nothing ticked, or Cancel, only saves nothing. Every exit path ends in skipOptions, which
 * clears the welcome preference flag and dismisses the dialog.
 */
package ua.cv.westward.dvoffline.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

import ua.cv.westward.dvoffline.Preferences;
import ua.cv.westward.dvoffline.R;
import ua.cv.westward.dvoffline.db.DBAdapter;
import ua.cv.westward.dvoffline.types.Section;

public class WelcomeDialog extends SherlockDialogFragment {
	Preferences mPrefs;

	private CheckBox mAndroidCheck;
	private CheckBox mBooksCheck;
	private CheckBox mMusicCheck;
	private CheckBox mWiFiCheck;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock);
	    // Loaded here so it is set before either button handler can reach applyOptions or
	    // skipOptions.
	    mPrefs = Preferences.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.welcome_dialog, container, false);
	    
	    mAndroidCheck = (CheckBox) v.findViewById(R.id.check_android);
	    mBooksCheck = (CheckBox) v.findViewById(R.id.check_books);
	    mMusicCheck = (CheckBox) v.findViewById(R.id.check_music);
	    mWiFiCheck = (CheckBox) v.findViewById(R.id.check_wifi);
	    
	    View okBtn = v.findViewById(R.id.btn_ok);
	    okBtn.setOnClickListener(new View.OnClickListener() {				@Override
				public void onClick(View v) {
	    		// Ticking only WiFi still goes to applyOptions, which then disables every section
	    		// because no section box matches.
	    		if (mAndroidCheck.isChecked() || mBooksCheck.isChecked() || mMusicCheck.isChecked() || mWiFiCheck.isChecked())
	    			applyOptions();
	    		else 
	    			skipOptions();
				}
		});
	    
	    View cancelBtn = v.findViewById(R.id.btn_cancel);
	    cancelBtn.setOnClickListener(new View.OnClickListener() {				@Override
			public void onClick(View v) {
				skipOptions();
			}
		});
	    
	    return v;
	}
	
	private void applyOptions() {
		DBAdapter dba = DBAdapter.getInstance(getActivity());
		ArrayList<Section> sections = dba.getSectionsList(Section.FLAG_SELECT_ALL);
		Iterator<Section> itr = sections.iterator();
		while (itr.hasNext()) {
			Section section = itr.next();
			String section_name = section.getName();

			// The first matching branch wins, so "uploader" is enabled by either the Android or
			// the Books box. Any section matched by no ticked box, including names not listed
			// here, is disabled.
			if (mAndroidCheck.isChecked() && (section_name.equals("android") || section_name.equals("uploader"))) {
				section.setOption(Section.FLAG_SECTION_ENABLED, true);
			} else if (mBooksCheck.isChecked() && (section_name.equals("books") || section_name.equals("uploader"))) {
				section.setOption(Section.FLAG_SECTION_ENABLED, true);
			} else if (mMusicCheck.isChecked() && (section_name.equals("music") || section_name.equals("muzon"))) {
				section.setOption(Section.FLAG_SECTION_ENABLED, true);
			} else section.setOption(Section.FLAG_SECTION_ENABLED, false);

		}
		// Flags are changed only in memory inside the loop and are saved together by this single
		// call.
		dba.updateSections(sections);
		if (mWiFiCheck.isChecked()) {
			mPrefs.putString("NETWORK_AUTO", "WiFi");
			mPrefs.putString("NETWORK_PM", "WiFi");
		}
		// Clears the welcome flag and closes the dialog after the options are saved.
		skipOptions();
	}
	
	private void skipOptions() { 
		mPrefs.setFlag(Preferences.Flag.WELCOME, false);
		dismiss();
	}
	
}
