/*
 * Shows either a bundled PDF manual or a remote help web page, chosen by `mType`. With
 * TYPE_USER_MANUALS it loads a PDF from the app assets, and the file name comes from the chosen or
 * device language. Any other type shows the web page and hides the PDF view. setType and
 * setLanguage must be called before the view is created, because initView reads both.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.LanguageUtil;

/**
 * 使用手册
 *
 */
public class UserManualFragment extends BaseFragment {

	private static final String TAG = UserManualFragment.class.getSimpleName();
	
	private ImageView mBackImage;
	private TextView mTitleText;
	private PDFView mPDFView;
	private String mLanguage;
	private int mType;
	private WebView help_web_view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_user_manual, container, false);
		initView(view);
		setListeners();
		return view;
	}

	/**
	 * Read only in initView, so changing it after the view exists has no effect.
	 */
	public void setType(int type) {
		mType = type;
	}
	
	private void initView(View view) {
		mBackImage = view.findViewById(R.id.title_back);
		mTitleText = view.findViewById(R.id.title_name);
		mPDFView = view.findViewById(R.id.user_manual_pdf_view);
		help_web_view = view.findViewById(R.id.help_web_view);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		help_web_view.setWebViewClient(new WebViewClient());
		help_web_view.setWebChromeClient(new WebChromeClient());
		WebSettings webSettings = help_web_view.getSettings();
		// Scripts are enabled so the remote help page can run its own JavaScript.
		webSettings.setJavaScriptEnabled(true);

		if (mType == HelpFragment.TYPE_USER_MANUALS) {
			mTitleText.setText(mContext.getString(R.string.help_problem_title_5));

			help_web_view.setVisibility(View.GONE);
			mPDFView.setVisibility(View.VISIBLE);
			// The PDF is read from the app assets under the name built by getPDFName.
			mPDFView.fromAsset(getPDFName()).load();

		} else {
			mTitleText.setText(mContext.getString(R.string.help_problem_title_0));

			help_web_view.setVisibility(View.VISIBLE);
			mPDFView.setVisibility(View.GONE);
			// Only the non-manual path loads this fixed remote page, and the PDF view stays
			// hidden.
			help_web_view.loadUrl("https://support.vendor.example/robots-aspiradores/robot-3090");
		}
	}

	public void setLanguage(String language) {
		// A non-null value here overrides the device language in getPDFName.
		mLanguage = language;
	}

	private String getPDFName() {
		// A language picked in UserManualsFragment wins; otherwise language types 3–7 map to es,
		// de, fr, pt and it, and any other type falls back to en. For example, type 5 with mType 2
		// gives "user_manual_fr.pdf".
		String lan = "en";
		switch(LanguageUtil.getLanguageType()) {
			case 3:
				lan = "es";
				break;
			case 4:
				lan = "de";
				break;
			case 5:
				lan = "fr";
				break;
			case 6:
				lan = "pt";
				break;
			case 7:
				lan = "it";
				break;
		}
		if (mLanguage != null) {
			lan = mLanguage;
		}

		if (mType == HelpFragment.TYPE_USER_MANUALS) {
			return "user_manual_" + lan + ".pdf";
		} else {
			return "faq_" + lan + ".pdf";
		}
	}
	
	private void setListeners() {
		mBackImage.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
