package com.tms.zenmevel.coop;

/**
 * A popup of the coop campaign as the campaign json gives it (IntroPopup, DefeatPopup,
 * VictoryPopup and RegularPopup); filled by Gson together with CoopConfig.
 */
public class Popup {
	private String Title;
	private String Text;
	private String ButtonText;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public String getButtonText() {
		return ButtonText;
	}

	public void setButtonText(String buttonText) {
		ButtonText = buttonText;
	}
}
