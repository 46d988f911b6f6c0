/*
 * Renders the story feed as list rows, one per LifeLineNotification. getItemViewType sorts each
 * entry by its alertBody, type and decision into spinner, open choice, made choice, game-over
 * button, name entry, seal, or plain text, and getView inflates or recycles the matching layout
 * through a holder stored in the view tag. Tapping a choice fades its buttons out and then
 * triggers the chosen waypoint on the StoryData executor. A made choice can open the rewind
 * prompt. The name row opens a dialog whose answer goes to StoryDataPhone.setTextInput. Unless
 * super-fast mode is on, a row not yet marked visible in StoryActivity fades in and plays a sound
 * on first display.
 */
package com.telvator.lifeline2;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordazo.lifelineengine.Action;
import com.tordazo.lifelineengine.LifeLineNotification;
import com.tordazo.lifelineengine.MGMushParser;
import com.tordazo.lifelineengine.StoryData;

import java.util.List;

public class StoryListAdapter extends BaseAdapter {
	/**
	 * View type ids must stay in 0..5 to match getViewTypeCount.
	 */
	public static final int TYPE_BUTTONS = 1;
	public static final int TYPE_CHOICE_MADE = 4;
	public static final int TYPE_SEAL = 5;
	public static final int TYPE_SPINNER = 0;
	public static final int TYPE_SYSTEM_MESSAGE = 2;
	public static final int TYPE_TEXT_INPUT = 3;
	Context context;
	List<LifeLineNotification> notificationList;
	private LayoutInflater mInflater;
	private AudioEngine mAudioEngine;
	Typeface tf;
	boolean superFast;
	int mTextColor;

	public StoryListAdapter(Context c, List<LifeLineNotification> items) {
		context = c;
		notificationList = items;
		mInflater = LayoutInflater.from(c);
		mAudioEngine = AudioEngine.sharedInstance(c);
		tf = Typeface.createFromAsset(c.getAssets(), "fonts/AGaramondPro-Regular.otf");
		// Read once at construction, so toggling super-fast mode only affects adapters created
		// afterwards.
		superFast = StoryData.getInstance(context).isSuperFast();
		mTextColor = Color.rgb(255, 224, 91);
	}

	@Override
	public int getCount() {
		return notificationList.size();
	}

	@Override
	public Object getItem(int position) {
		return notificationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Out-of-range, null and plain text rows are never recycled and fall to getView's default
		// branch.
		if(position >= notificationList.size()){
			return IGNORE_ITEM_VIEW_TYPE;
		}

		if(notificationList.get(position) == null){
			return IGNORE_ITEM_VIEW_TYPE;
		}

		// Order matters. "SPINNER" wins first. A choice with no decision yet gets buttons, the
		// same choice with a decision becomes a made choice, and only then are the gameover,
		// textinput and showseal markers matched by substring, case-sensitively. Example: "CHOICE"
		// with decision null gives TYPE_BUTTONS (1); once decision holds an identifier it gives
		// TYPE_CHOICE_MADE (4).
		if(notificationList.get(position).alertBody.equalsIgnoreCase("SPINNER")){
			return TYPE_SPINNER;
		}else if((notificationList.get(position).alertBody.equalsIgnoreCase("CHOICE") || notificationList.get(position).getType().equalsIgnoreCase("choice")) && notificationList.get(position).decision == null){
			return TYPE_BUTTONS;
		}else if(notificationList.get(position).alertBody.equalsIgnoreCase("CHOICE") || notificationList.get(position).getType().equalsIgnoreCase("choice")){
			return TYPE_CHOICE_MADE;
		}else if(notificationList.get(position).alertBody.contains("gameover")){
			return TYPE_SYSTEM_MESSAGE;
		}else if(notificationList.get(position).alertBody.contains("textinput")){
			return TYPE_TEXT_INPUT;
		}else if(notificationList.get(position).alertBody.contains("showseal")){
			return TYPE_SEAL;
		}else {
			return IGNORE_ITEM_VIEW_TYPE;
		}
	}

	/**
	 * Picks the seal by priority. $turnedgreen "1" beats $died "1", and after those $darkness
	 * chooses: above 66 black, below 34 light, and 34 to 66 neutral. Example: darkness 50 with
	 * both flags "0" gives seal_neutral. A non-numeric $darkness makes parseInt throw
	 * NumberFormatException.
	 */
	public Integer getSealImageResource(){
		String turnedGreen = (String) StoryData.getInstance(context).getVariable("$turnedgreen");
		String died = (String) StoryData.getInstance(context).getVariable("$died");
		String darknessString = (String) StoryData.getInstance(context).getVariable("$darkness");
		int darkness = Integer.parseInt(darknessString);

		if(turnedGreen.equalsIgnoreCase("1"))
			return R.drawable.seal_green;

		if(died.equalsIgnoreCase("1"))
			return R.drawable.seal_death;

		if(darkness > 66){
			return R.drawable.seal_black;
		}

		if(darkness < 34){
			return R.drawable.seal_light;
		}

		return R.drawable.seal_neutral;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Missing or null entries get the plain text layout, whose title is cleared only when
		// freshly inflated.
		if(position >= notificationList.size() || notificationList.get(position) == null){
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.text, parent, false);
				((TextView) convertView.findViewById(R.id.title)).setText("");
			}

			return convertView;
		}

		final LifeLineNotification notification = notificationList.get(position);
		final String category = notification.category;
        // Looked up for every row but only read by the two choice types, which expect at least two
        // actions in the category.
        final List<Action> actions = StoryData.getInstance(context).getChoices(category);
		// Stays -1 for spinner and name-entry rows, since those branches assign no sound.
		int sound = -1;

		switch (getItemViewType(position)) {
			case TYPE_SPINNER:
				SpinnerHolder spinnerHolder;
				if (convertView == null) {
					spinnerHolder = new SpinnerHolder();
					convertView = mInflater.inflate(R.layout.spinner, parent, false);
					spinnerHolder.spinner = (ImageView) convertView.findViewById(R.id.spinner_anim);
					convertView.setTag(spinnerHolder);
				} else {
					spinnerHolder = (SpinnerHolder) convertView.getTag();
				}

				// A recycled spinner row restarts its frame animation each time it is bound.
				AnimationDrawable spinnerAnimation = (AnimationDrawable) spinnerHolder.spinner.getDrawable();
				spinnerAnimation.start();

				return convertView;
			case TYPE_BUTTONS:
				ChoiceHolder choiceHolder;
				if(convertView == null){
					choiceHolder = new ChoiceHolder();
					convertView = mInflater.inflate(R.layout.choice, parent, false);
					choiceHolder.choice1 = (Button) convertView.findViewById(R.id.buttonchoice1);
					choiceHolder.choice2 = (Button) convertView.findViewById(R.id.buttonchoice2);
					choiceHolder.choiceLayout = (LinearLayout) convertView.findViewById(R.id.choice_layout);
					convertView.setTag(choiceHolder);
				}else{
					choiceHolder = (ChoiceHolder) convertView.getTag();
				}

				final ChoiceHolder finalChoiceUnmade = choiceHolder;

                String choiceOne = actions.get(0).title;
                if(choiceOne.contains("^")){
                    choiceOne = choiceOne.split("\\^")[0];
                }

                String choiceTwo = actions.get(1).title;
                if(choiceTwo.contains("^")){
                    choiceTwo = choiceTwo.split("\\^")[0];
                }

                // A recycled row may still be faded to 0 from an earlier tap, so alpha is restored
                // before reuse.
                finalChoiceUnmade.choiceLayout.setAlpha(1.0f);
                choiceHolder.choice1.setText(Html.fromHtml(choiceOne));
				choiceHolder.choice1.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
				choiceHolder.choice1.setTypeface(tf);
				choiceHolder.choice1.setTextColor(mTextColor);

				// All languages except Russian get the bold face; "ru" keeps the regular face set
				// just above.
				if (!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")) {
					choiceHolder.choice1.setTypeface(tf, Typeface.BOLD);
				}

				choiceHolder.choice1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAudioEngine.playSound(R.raw.button_tap, context);
						StoryActivity.getInstance().setLastShowMessageTime(1.5);
						// Dropping this button's listener keeps a second tap from starting another
						// fade and waypoint trigger.
						finalChoiceUnmade.choice1.setOnClickListener(null);
						finalChoiceUnmade.choiceLayout.animate().alpha(0.0f).setDuration(800).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								// The waypoint fires only after the 800 ms fade ends and runs off
								// the UI thread on the StoryData executor.
								StoryData.runWithExecutor(new Runnable() {
									@Override
									public void run() {
										StoryData.getInstance(context).triggerWayPoint(actions.get(0).identifier);
									}
								});
							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).start();
					}
				});

                choiceHolder.choice2.setText(Html.fromHtml(choiceTwo));
				choiceHolder.choice2.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
				choiceHolder.choice2.setTypeface(tf);
				choiceHolder.choice2.setTextColor(mTextColor);

				if (!StoryData.getInstance(context).getPlayerLanguage().equalsIgnoreCase("ru")) {
					choiceHolder.choice2.setTypeface(tf, Typeface.BOLD);
				}

				choiceHolder.choice2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAudioEngine.playSound(R.raw.button_tap, context);
						StoryActivity.getInstance().setLastShowMessageTime(1.5);
						finalChoiceUnmade.choice2.setOnClickListener(null);
						finalChoiceUnmade.choiceLayout.animate().alpha(0.0f).setDuration(800).setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {
								StoryData.runWithExecutor(new Runnable() {
									@Override
									public void run() {
										StoryData.getInstance(context).triggerWayPoint(actions.get(1).identifier);
									}
								});


							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}
						}).start();
					}
				});

				sound = R.raw.message_incoming_c;
				break;
			case TYPE_CHOICE_MADE:
				MadeChoiceHolder madeChoiceHolder;
				if(convertView == null){
					madeChoiceHolder = new MadeChoiceHolder();
					convertView = mInflater.inflate(R.layout.choice_made, parent, false);
					madeChoiceHolder.choice1 = (Button) convertView.findViewById(R.id.buttonMadechoice1);
					madeChoiceHolder.rewindOverlay =  (ImageView) convertView.findViewById(R.id.icon_rewind_in_game);
					convertView.setTag(madeChoiceHolder);
				}else{
					madeChoiceHolder = (MadeChoiceHolder) convertView.getTag();
				}

                String madeChoiceOne = actions.get(0).title;
                if(madeChoiceOne.contains("^")){
                    // Index 1 takes the text after the caret, the result phrase. A title without a
                    // caret is shown whole.
                    madeChoiceOne = madeChoiceOne.split("\\^")[1];
                }

                String madeChoiceTwo = actions.get(1).title;
                if(madeChoiceTwo.contains("^")){
                    madeChoiceTwo = madeChoiceTwo.split("\\^")[1];
                }

				if(notification.decision != null) {
					// With rewind enabled the made choice stays tappable and shows the rewind
					// icon; otherwise the icon is hidden and the button is disabled.
					if (StoryData.getInstance(context).getRewindEnabled()) {
						madeChoiceHolder.rewindOverlay.setVisibility(View.VISIBLE);
						madeChoiceHolder.choice1.setEnabled(true);
					} else {
						madeChoiceHolder.rewindOverlay.setVisibility(View.GONE);
						madeChoiceHolder.choice1.setEnabled(false);
					}

					madeChoiceHolder.choice1.setSelected(true);

					// Only a decision equal to the first action's identifier shows the first
					// result; any other decision shows the second.
					if (notification.decision.equals(actions.get(0).identifier)) {
                        madeChoiceHolder.choice1.setText(Html.fromHtml(madeChoiceOne));
					} else {
                        madeChoiceHolder.choice1.setText(Html.fromHtml(madeChoiceTwo));
					}

					madeChoiceHolder.choice1.setTypeface(tf);
					madeChoiceHolder.choice1.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
					madeChoiceHolder.choice1.setTextColor(mTextColor);
				}
				// The listener is attached even when the button is disabled. It re-checks the
				// rewind setting so a tap does nothing while rewind is off, and passes this row's
				// position to the confirmation prompt.
				madeChoiceHolder.choice1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (StoryData.getInstance(context).getRewindEnabled()){
							mAudioEngine.playSound(R.raw.button_tap, context);
							StoryActivity.getInstance().showRewindConfirmation(position);
						}
					}
				});

				break;
			case TYPE_SYSTEM_MESSAGE:
				SystemMessageHolder systemMessageHolder;
			if(convertView == null){
				systemMessageHolder = new SystemMessageHolder();
				convertView = mInflater.inflate(R.layout.single_button, parent, false);
				systemMessageHolder.button = (Button) convertView.findViewById(R.id.buttonSystemMessage);
				convertView.setTag(systemMessageHolder);
			}else{
				systemMessageHolder = (SystemMessageHolder) convertView.getTag();
			}

				systemMessageHolder.button.setTypeface(tf);
				systemMessageHolder.button.setTextColor(mTextColor);
				// The button text is the localized system message, not the row's own alertBody.
				systemMessageHolder.button.setText(Html.fromHtml(StoryData.getInstance(context).lookUpWord("display_system_message")));
				systemMessageHolder.button.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
				systemMessageHolder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mAudioEngine.playSound(R.raw.button_tap, context);
						StoryActivity.getInstance().showGameOver();
					}
				});
				sound = R.raw.message_incoming_a;
				break;
			case TYPE_TEXT_INPUT:
				InputHolder textInputHolder;
				if(convertView == null){
					textInputHolder = new InputHolder();
					convertView = mInflater.inflate(R.layout.name_entry, parent, false);
					textInputHolder.nameRow = (RelativeLayout) convertView.findViewById(R.id.name_view);
					textInputHolder.myNameIs = (TextView) convertView.findViewById(R.id.my_name_is);
					convertView.setTag(textInputHolder);
				}else{
					textInputHolder = (InputHolder) convertView.getTag();
				}

				textInputHolder.myNameIs.setTextColor(mTextColor);
				textInputHolder.myNameIs.setTypeface(tf);
				textInputHolder.myNameIs.setText(StoryData.getInstance(context).lookUpWord("story_my_name_is") + ": ");
				textInputHolder.myNameIs.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
				// A fresh listener bound to this row's notification replaces any left from the
				// row's previous use.
				textInputHolder.nameRow.setOnClickListener(new TextEntryOnClickListener(notification));
				break;

			case TYPE_SEAL:
				// A recycled view replaces this new holder with the one already in its tag.
				SealHolder sealHolder = new SealHolder();
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.list_seal_game_over, parent, false);
					sealHolder.seal = (ImageView) convertView.findViewById(R.id.list_seal);
					sealHolder.sealText = (TextView) convertView.findViewById(R.id.seal_text_view);
					convertView.setTag(sealHolder);
				}else{
					sealHolder = (SealHolder) convertView.getTag();
				}

				// Removing the marker leaves only the seal caption, which is then rendered as
				// HTML.
				String sealText = notificationList.get(position).alertBody.replace("showseal","");
				sealHolder.seal.setImageResource(getSealImageResource());
				sealHolder.sealText.setTypeface(tf);
				sealHolder.sealText.setText(Html.fromHtml(sealText));
				sealHolder.sealText.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
				sound = R.raw.message_incoming_c;
				break;

			default:
				TextHolder textHolder;
				if(convertView == null){
					textHolder = new TextHolder();
					convertView = mInflater.inflate(R.layout.text, parent, false);
					textHolder.title = (TextView) convertView.findViewById(R.id.title);
					convertView.setTag(textHolder);
				}else{
					textHolder = (TextHolder) convertView.getTag();
				}

				// The localized respond prompt is removed from the line before colour and speaker
				// are derived from it.
				String lineText = notificationList.get(position).alertBody.replace(StoryData.getInstance(context).lookUpWord("story_respond"),"");
				textHolder.title.setTextColor(MGMushParser.getCharacterColorFromLine(lineText));
				String characterName = MGMushParser.returnCharacterName(lineText);

				// Every speaker except "arika" is wrapped in bold tags before HTML rendering.
				if (!characterName.equalsIgnoreCase("arika")) {
					lineText = "<b>" + lineText + "</b>";
				}

				textHolder.title.setText(Html.fromHtml(lineText));
				textHolder.title.setTypeface(tf);
				textHolder.title.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
				textHolder.title.setGravity(Gravity.CENTER);
				sound = R.raw.message_incoming_a;
				break;
		}


		// Fade-in and sound run only the first time a position is shown, and never in super-fast
		// mode. The Handler uses the calling thread's looper, and StoryActivity marks the position
		// visible 250 ms later.
		if(!superFast) {
			if (!StoryActivity.getInstance().isPositionVisible(position)) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						StoryActivity.getInstance().setPositionVisible(position);
					}
				}, 250);

				convertView.setAlpha(0.0f);
				convertView.animate().alpha(1.0f).setDuration(500).start();
				mAudioEngine.playSound(sound, context);
			}
		}

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		// Counts types 0 through 5. Rows typed IGNORE_ITEM_VIEW_TYPE are outside this count and
		// are not recycled by type.
		return 6;
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Rows themselves never take item clicks or selection; only the buttons and rows inside
		// them respond.
		return false;
	}

	/**
	 * Opens the name-entry dialog for one text-input row and sends the typed name together with
	 * that row's line.
	 */
	public class TextEntryOnClickListener implements View.OnClickListener {

		private LifeLineNotification waypoint;

		public TextEntryOnClickListener(LifeLineNotification theWaypoint) {
			super();
			waypoint = theWaypoint;
		}

		@Override
		public void onClick(View v) {
			final Dialog alertDialog = new Dialog(context);
			// Only the OK and Cancel buttons or the back key close the dialog.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = mInflater.inflate(R.layout.name_entry_dialog, null);
			alertDialog.setContentView(layout);

			final EditText userInput = (EditText) alertDialog.findViewById(R.id.editTextDialogUserInput);

			TextView popupLabel = (TextView) layout.findViewById(R.id.popup_label);
            popupLabel.setTypeface(tf, Typeface.BOLD);
			popupLabel.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));
			popupLabel.setText(StoryData.getInstance(context).lookUpWord("dialog_enter_name"));

			// Show the dialog full screen on a transparent background
			alertDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// SYSTEM_UI_FLAG_FULLSCREEN exists only from Jelly Bean on, so older releases use the
			// window flag.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				alertDialog.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				alertDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

			}
			// Clearing the non-focusable flag just before show lets the EditText take focus and
			// the keyboard again.
			alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			alertDialog.show();

			userInput.getBackground().setColorFilter(context.getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

			Button cancelButton = (Button) alertDialog.findViewById(R.id.name_dialog_cancel_button);
			cancelButton.setSelected(true);

			Button okButton = (Button) alertDialog.findViewById(R.id.name_dialog_ok_button);
			okButton.setText(StoryData.getInstance(context).lookUpWord("dialog_ok"));
			okButton.setTypeface(tf, Typeface.BOLD);
			okButton.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));

			cancelButton.setText(StoryData.getInstance(context).lookUpWord("dialog_cancel"));
			cancelButton.setTypeface(tf, Typeface.BOLD);
			cancelButton.setTextSize(Float.parseFloat(StoryData.getInstance(context).lookUpWord("font_size")));

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The raw text goes straight to the engine on its executor. An empty entry is
					// passed through unchanged.
					StoryDataPhone.getInstance(context).setTextInput(userInput.getText().toString(), waypoint.alertBody);
					alertDialog.dismiss();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					alertDialog.dismiss();
				}
			});
		}
	}



	static class SpinnerHolder {
		public ImageView spinner;
	}

	static class SystemMessageHolder {
		public Button button;
	}

	static class InputHolder {
		public RelativeLayout nameRow;
		public TextView myNameIs;
	}

	static class SealHolder {
		public ImageView seal;
		public TextView sealText;
	}

	static class ChoiceHolder {
		public Button choice1;
		public Button choice2;
		public LinearLayout choiceLayout;
	}

	/**
	 * This class declares its own choice1, which hides the inherited field. getView fills only
	 * this choice1 and rewindOverlay, leaving the inherited choice2 and choiceLayout unset.
	 */
	static class MadeChoiceHolder extends ChoiceHolder{
		public Button choice1;
		public ImageView rewindOverlay;
	}

	static class TextHolder {
		public TextView title;
	}
}
