/*
 * Walks the user through the questions attached to one scanned barcode in the current visit, one
 * question at a time, and writes the answers into the shared Question objects. onCreate finds the
 * BarcodeData for the "BARCODE" extra and wires the buttons and the two table views. loadQuestion
 * then renders the question at questionIndex according to its type, and loadTableViewOptions
 * rebuilds the note, picture and responsibility rows whenever the answer state changes. SaveAnswer
 * copies the widget state back into the question and validates it; Next, Previous, the back key
 * and the menu item all call it first and move only when it returns true. Pictures and
 * responsibilities are edited in child activities whose results return through onActivityResult,
 * while choice notes and catalog quantities are edited in dialogs.
 */
package com.ixtetor.infowire.IOTApp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.model.BasicItem.BasicItemAccessoryType;
import br.com.dina.ui.model.ViewItem;
import br.com.dina.ui.widget.UITableView;

import com.ixtetor.infowire.IOTApp.R;
import com.ixtetor.infowire.IOTApp.model.Barcode;
import com.ixtetor.infowire.IOTApp.model.BarcodeData;
import com.ixtetor.infowire.IOTApp.model.CatalogItem;
import com.ixtetor.infowire.IOTApp.model.Choice;
import com.ixtetor.infowire.IOTApp.model.GenericIdPair;
import com.ixtetor.infowire.IOTApp.model.Picture;
import com.ixtetor.infowire.IOTApp.model.Question;
import com.ixtetor.infowire.IOTApp.model.Visit;
import com.ixtetor.infowire.managers.StringTableManager;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements TextWatcher so the activity itself can listen to the current answer text box and
 * refresh the option rows while typing, because whether the question counts as answered decides if
 * the picture row is enabled.
 */
public class ActivityAudit extends ActivityWithStandardTitle implements TextWatcher {
    /**
     * Holds the ordered question list this screen steps through; set once in onCreate from the
     * visit and shared with the scoring step in SaveAnswer.
     */
    BarcodeData barcodeData;
    /**
     * Filter box for choice questions. Its text is matched case-insensitively as a substring of
     * each choice text, both in drawTableView and in getChoiceByIndex; the two must apply the same
     * rule, or a clicked row index would map to the wrong Choice.
     */
    EditText edtSearch;

    /**
     * The UI elements
     */

    TextView txtQuestionTitle;
    TextView txtQuestionDescription;
    TextView txtQuestionCount;
    ProgressBar progressBar;
    ImageView imgMandatory;

    /**
     * Shows the answer area: either one embedded view (yes/no, text, number, date, time) or one
     * row per choice that passes the filter.
     */
    private UITableView answersTableView;
    /**
     * Option rows in a fixed order: note at index 0, picture at 1 and responsibility at 2, the
     * last only when the visit has responsibilities. The click listener in onCreate depends on
     * this order.
     */
    UITableView tableViewOptions;

    /**
     * Assigned only when a yes/no question is loaded; SaveAnswer reads these only for that
     * question type.
     */
    RadioButton rdbYes;
    RadioButton rdbNo;
    /**
     * Answer field for text, number, date and time questions, replaced each time such a question
     * is loaded; loadTableViewOptions and SaveAnswer read it for those types.
     */
    EditText textBox;

    /**
     * The question on screen; after each loadQuestion it is
     * barcodeData.questions.get(questionIndex), and all handlers read and write this object.
     */
    Question question;
    /**
     * Zero-based and defaulting to 0, so the first question is shown first; only Next and Previous
     * change it, each followed by loadQuestion.
     */
    int questionIndex; // current question index

    /**
     * Request codes that tell onActivityResult which child activity is returning.
     */
    private int ACTIVITY_EDIT_RESPONSIBILITY = 1000;
    private int ACTIVITY_CHOOSE_PICTURE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the base class variant that takes the layout id.
        super.onCreate(savedInstanceState,R.layout.activity_audit);
        setTitle(StringTableManager.stringForCode("SC1006"));

        // The caller must pass a Barcode under "BARCODE" that the current visit has data for,
        // because barcodeData is used right away to size the progress bar.
        Barcode barcode = (Barcode) getIntent().getSerializableExtra("BARCODE");
        barcodeData = Visit.current().getBarcodeDataByBarcode(barcode);

        // get UI references
        txtQuestionCount = (TextView) findViewById(R.id.txtQuestionCount);
        progressBar = (ProgressBar) findViewById(R.id.progressQuestions);
        imgMandatory = (ImageView) findViewById(R.id.imgMandatory);
        // The maximum is size - 1 so that progress equals questionIndex; with 5 questions the
        // maximum is 4 and the last question, index 4, fills the bar.
        progressBar.setMax(barcodeData.questions.size() - 1);

        edtSearch = (EditText) findViewById(R.id.edtAnswerSearch);
        edtSearch.setHint(StringTableManager.stringForCode("IP1007"));

        txtQuestionTitle = (TextView) findViewById(R.id.txtQuestionTitle);
        txtQuestionDescription = (TextView) findViewById(R.id.txtQuestionDescription);

		/* Answers table view title */
        TextView txtAnswersTableView = (TextView) findViewById(R.id.txtAnswerTitle);
        txtAnswersTableView.setText(StringTableManager.stringForCode("AD1016"));

        // setup navigation buttons
        Button btnNext = (Button) findViewById(R.id.btnNext);
        Button btnPrevious = (Button) findViewById(R.id.btnPrevious);

        btnNext.setText(StringTableManager.stringForCode("AD1022"));
        // Next saves and validates first. A failed save keeps the user on the same question; on
        // success the filter is cleared so the next question's choices start unfiltered.
        btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (SaveAnswer()) {

                    edtSearch.setText("");

                    // With 3 questions, indexes 0 and 1 advance and index 2 closes the activity,
                    // because there is no further question.
                    if (questionIndex < barcodeData.questions.size() - 1) {
                        questionIndex++;

                        loadQuestion();
                    } else {
                        finish();
                    }

                }
            }
        });

        // Previous reuses onBackPressed so that both paths save before moving back.
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        btnPrevious.setText(StringTableManager.stringForCode("AD1021"));

		/* setup question option buttons */

        tableViewOptions = (UITableView) findViewById(R.id.tableViewOptions);

        // Index values match the row order built in loadTableViewOptions.
        tableViewOptions.setClickListener(new UITableView.ClickListener() {
            @Override
            public void onClick(int index) {
                if (index == 0) { // question note edit
                    displayNote();
                }

                // The picture row is clickable only once the question counts as answered. Single
                // mode is requested and any existing picture is handed over so the list can show
                // or replace it.
                if (index == 1) { // question picture

                    Intent intent = new Intent(ActivityAudit.this, ActivityPicsList.class);
                    intent.putExtra("PICTURE_SINGLE_MODE", true);

                    if (question.answerPicture != null) {
                        intent.putExtra("PICTURE", question.answerPicture);
                    }

                    startActivityForResult(intent, ACTIVITY_CHOOSE_PICTURE);
                }

                // The current id, the visit's list and HAS_NONE are passed so the user can also
                // clear the choice; the returned SELECTED_ID is read in onActivityResult, where -1
                // means none.
                if (index == 2) { // responsibility

                    Intent intent = new Intent(ActivityAudit.this, ActivityComboBox.class);

                    intent.putExtra("SELECTED_ID", question.responsibility);
                    intent.putExtra("OPTIONS", (Serializable) Visit.current().responsibilities);
                    intent.putExtra("HAS_NONE", true);
                    intent.putExtra("TITLE", StringTableManager.stringForCode("AD9104"));

                    startActivityForResult(intent, ACTIVITY_EDIT_RESPONSIBILITY);
                }
            }
        });

        // Renders the still empty table; its rows are filled later by loadTableViewOptions, which
        // loadQuestion calls.
        tableViewOptions.commit();

		/* setup answers table view */
        answersTableView = (UITableView) findViewById(R.id.tableViewAnswers);

        // For a one-answer question every choice is cleared and the clicked one is then selected
        // only if it was not selected before, so clicking the selected choice leaves none
        // selected. For a multiple-answer question the clicked choice is toggled.
        answersTableView.setClickListener(new UITableView.ClickListener() {
            @Override
            public void onClick(int index) {
                // The row index counts only the rows shown under the current filter, so it is
                // mapped back to a Choice with the same filter.
                Choice choice = getChoiceByIndex(index);


                if (question.questionDefinition.questionType == Question.type.questionTypeMultipleChoiceOneAnswer) {
                    boolean wasSelected = choice.selected;

                    question.clearMultichoice();
                    if (!wasSelected)
                        choice.selected = true;

                } else {
                    choice.selected = !choice.selected;
                }

                // Rows are redrawn so the checkmarks follow the new selection, and the option rows
                // are rebuilt because a selection can enable the picture row.
                answersTableView.clear();
                drawTableView();

                answersTableView.commit();

                loadTableViewOptions();

                // A newly selected catalog choice with no quantity opens its dialog at once, since
                // SaveAnswer rejects a selected catalog choice without a quantity.
                if (choice.selected && choice.catQuantity == null && choice.choiceDefinition.catId > 0)
                    displayChoiceNote(choice);

            }
        });

        // The disclosure accessory is added only to selected rows in drawTableView, so this opens
        // the note dialog for a selected choice.
        answersTableView.setDisclosureClickListener(new UITableView.DisclosureClickListener() {
            @Override
            public void onClick(int index) {
                Choice choice = getChoiceByIndex(index);
                displayChoiceNote(choice);
            }
        });

        // Renders the first question once all listeners are in place.
        loadQuestion();

    }

    /**
     * Rebuilds the filtered list in the same order as drawTableView and returns the entry at the
     * row index. With filter "ab" over choices "Cab", "Dog", "Abc" the list is [Cab, Abc], so
     * index 1 gives "Abc". An index beyond the list throws.
     */
    private Choice getChoiceByIndex(int index)
    {
        List<Choice> tmpList = new ArrayList();
        for (Choice choice : question.choices) {
            if (edtSearch.getText().length() > 0
                    && choice.choiceDefinition.text.toLowerCase().indexOf(edtSearch.getText().toString().toLowerCase()) == -1)
                continue;
            tmpList.add(choice);

        }
        return tmpList.get(index);
    }

    /**
     * A result other than OK from the picture screen keeps a local picture only while its file
     * still exists; a local picture with no file name or a missing file is dropped, and a
     * non-local picture is kept. A cancelled responsibility edit changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // If something wrong
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == ACTIVITY_CHOOSE_PICTURE) {
                if (this.question.answerPicture != null && this.question.answerPicture.isLocal()) {
                    if (this.question.answerPicture.localFileName != null) {
                        File file = new File(this.question.answerPicture.localFileName);

                        if (!file.exists()) {
                            this.question.answerPicture = null;
                        }
                    } else {
                        this.question.answerPicture = null;
                    }
                }

                loadTableViewOptions();
            }
        } else {
            if (requestCode == ACTIVITY_EDIT_RESPONSIBILITY) {
                // -1 is both the default when the extra is absent and the value for none, and both
                // clear the responsibility.
                int id = intent.getIntExtra("SELECTED_ID", -1);

                if (id == -1) {
                    this.question.responsibility = null;
                } else {
                    this.question.responsibility = id;
                }

                loadTableViewOptions();
            } else if (requestCode == ACTIVITY_CHOOSE_PICTURE) {

                // A returned result without a PICTURE extra means the picture was removed.
                if (intent.hasExtra("PICTURE")) { // We have a picture
                    this.question.answerPicture = (Picture) intent.getSerializableExtra("PICTURE");
                } else { // No picture yet
                    this.question.answerPicture = null;
                }

                loadTableViewOptions();
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Works out whether the question counts as answered from the live widgets rather than the
     * saved answer, then rebuilds the option rows. A yes/no question always counts as answered;
     * choice questions need one selected choice; text, number, date and time questions need
     * non-empty text.
     */
    private void loadTableViewOptions() {

        /* Getting if question is answered or not */
        boolean isQuestionAnswered = false;

        switch (question.questionDefinition.questionType) {
            case questionTypeYesNo:
                isQuestionAnswered = true;
                break;

            case questionTypeMultipleChoiceOneAnswer:
            case questionTypeMultipleChoiceMultipleAnswers:

                boolean hasAnswer = false;

                for (Choice choice : question.choices) {
                    if (choice.selected) {
                        hasAnswer = true;
                    }
                }

                isQuestionAnswered = hasAnswer;
                break;

            case questionTypeNumberUnlimited:
            case questionTypeNumberInRange:
            case questionTypeFreeText:
            case getQuestionTypeDate:
            case getQuestionTypeTime:
                // The null check covers textBox never having been set by an earlier text-type
                // question.
                if (textBox != null && textBox.getText().length() > 0)
                    isQuestionAnswered = true;
                break;
        }



        // The rows are rebuilt from scratch on every call, so repeated calls do not add
        // duplicates.
        tableViewOptions.clear();

        // The note row gets a double checkmark once the question note is non-empty.
        BasicItem item = new BasicItem(StringTableManager.stringForCode("AD1017"), BasicItemAccessoryType.disclosureIndicator);
        if (!TextUtils.isEmpty(question.note))
            item.setDrawable(R.drawable.checkmark_double);

        tableViewOptions.addBasicItem(item);

        // The title shows how many pictures are attached out of one, for example "(0 / 1)". Until
        // the question counts as answered the row is greyed and cannot be clicked, so a picture
        // can only be attached to an answered question.
        item = new BasicItem(StringTableManager.stringForCode("AD1112") + "  (" + (question.answerPicture == null ? "0" : "1") + " / 1)", BasicItemAccessoryType.disclosureIndicator);
        if (isQuestionAnswered) {
            item.setClickable(true);
        } else {
            item.setTitleColor(Color.GRAY);
            item.setClickable(false);
        }
        tableViewOptions.addBasicItem(item);

        // Responsibility
        if (Visit.current().responsibilities.size() > 0) {
            item = new BasicItem(StringTableManager.stringForCode("AD9104"), BasicItemAccessoryType.disclosureIndicator);

            // The subtitle is the name of the list entry whose id equals the stored
            // responsibility; an id not in the list shows no subtitle.
            if (question.responsibility != null) {
                for (int i = 0; i < Visit.current().responsibilities.size(); i++) {
                    if (Visit.current().responsibilities.get(i).id == question.responsibility) {
                        item.setSubtitle(Visit.current().responsibilities.get(i).name);
                    }
                }
            }

            tableViewOptions.addBasicItem(item);
        }

        tableViewOptions.commit();
    }

    /**
     * Renders the question at questionIndex: header, answer area for its type, then option rows.
     * It runs on every navigation and again when a choice dialog closes, so it rebuilds the answer
     * area from the question's stored state each time.
     */
    private void loadQuestion() {
        question = barcodeData.questions.get(questionIndex);

        // Set the top toolbar with Question count and progress bar
        txtQuestionCount.setText(String.valueOf(questionIndex + 1) + "/" + String.valueOf(barcodeData.questions.size()));
        progressBar.setProgress(questionIndex);

        txtQuestionTitle.setText(question.questionDefinition.body);
        txtQuestionDescription.setText(question.questionDefinition.description);
        imgMandatory.setVisibility(question.questionDefinition.mandatory ? android.view.View.VISIBLE : android.view.View.GONE);

        answersTableView.clear();
        // Hidden by default; drawTableView shows it again only for questions that have choices.
        edtSearch.setVisibility(android.view.View.GONE);
        // Each edit of the filter redraws the choice rows so they show only matching choices.
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                answersTableView.clear();
                drawTableView();

                answersTableView.commit();
            }
        });

        switch (question.questionDefinition.questionType) {

            // The radios reflect the stored yesNoAnswer: true checks Yes and false checks No, so
            // one of them is always checked.
            case questionTypeYesNo:

                RelativeLayout layoutYesNo = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_yesno, null);

                ViewItem yesNoViewItem = new ViewItem(layoutYesNo);
                answersTableView.addViewItem(yesNoViewItem);

                rdbYes = (RadioButton) layoutYesNo.findViewById(R.id.rdbYes);
                rdbNo = (RadioButton) layoutYesNo.findViewById(R.id.rdbNo);

                rdbYes.setText(StringTableManager.stringForCode("AD1018"));
                rdbNo.setText(StringTableManager.stringForCode("AD1019"));

                rdbYes.setChecked(question.yesNoAnswer);
                rdbNo.setChecked(!question.yesNoAnswer);
                break;

            case questionTypeMultipleChoiceOneAnswer:
                drawTableView();
                break;

            case questionTypeMultipleChoiceMultipleAnswers:
                drawTableView();
                break;


            // Number and free text questions share one text box path; free text gets the large box
            // with a hint, and the number types get a single row labelled with the same text.
            case questionTypeNumberUnlimited:
            case questionTypeNumberInRange:
            case questionTypeFreeText:


                RelativeLayout layout;
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                if (question.questionDefinition.questionType == Question.type.questionTypeFreeText) {
                    layout = (RelativeLayout) inflater.inflate(R.layout.list_item_textbox_big, null);
                    TextView title = (TextView) layout.findViewById(R.id.textBox);

                    title.setHint(StringTableManager.stringForCode("AD1016"));
                } else {
                    layout = (RelativeLayout) inflater.inflate(R.layout.list_item_textbox, null);
                    TextView title = (TextView) layout.findViewById(R.id.title);

                    title.setText(StringTableManager.stringForCode("AD1016"));
                }

                ViewItem viewItem = new ViewItem(layout);
                answersTableView.addViewItem(viewItem);

                // Both layouts expose the field under R.id.textBox. Input is capped at 1000
                // characters, and the activity listens to it so typing refreshes the option rows.
                textBox = (EditText) layout.findViewById(R.id.textBox);
                textBox.setText(question.answer);
                textBox.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(1000)
                });

                textBox.addTextChangedListener(this);

                if (question.questionDefinition.questionType == Question.type.questionTypeNumberInRange ||
                        question.questionDefinition.questionType == Question.type.questionTypeNumberUnlimited) {
                    // Numeric keyboard that allows a sign and a decimal point. A stored answer
                    // that does not parse as a float, such as "abc", or a null answer, which makes
                    // Float.valueOf throw, empties the box.
                    textBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    try {
                        Float.valueOf(question.answer);
                    } catch (Exception ex) {
                        textBox.setText("");
                    }
                }

                if (question.questionDefinition.questionType == Question.type.questionTypeNumberInRange) {
                    // The hint shows the allowed range with two decimals, for example lowNum 1 and
                    // highNum 10 give "1.00 .. 10.00".
                    textBox.setHint(String.format("%1.2f .. %1.2f", question.questionDefinition.lowNum, question.questionDefinition.highNum));
                }
        break;





            // The date box cannot take focus, so no keyboard opens; tapping it opens a date picker
            // instead.
            case getQuestionTypeDate:

                RelativeLayout layoutDate = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_time, null);
                textBox = (EditText) layoutDate.findViewById(R.id.edtTime);
                textBox.setHint(StringTableManager.stringForCode("AD1016"));
                textBox.setFocusable(false);
                textBox.setClickable(true);
                textBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The picker starts at today unless the box already holds text in the
                        // dd/MM/yyyy form that the picker writes.
                        final Calendar c = Calendar.getInstance();
                        int mYear = c.get(Calendar.YEAR);
                        int mMonth = c.get(Calendar.MONTH);
                        int mDay = c.get(Calendar.DAY_OF_MONTH);

                        // Only text of exactly 10 characters is parsed: day 05 and month 03 give
                        // mDay 5 and mMonth 2, since Calendar months start at 0. If parsing fails,
                        // fields already read are kept and the rest stay at today's values.
                        if (textBox.length() == 10) {
                            try {
                                mDay   = Integer.valueOf(textBox.getText().toString().substring(0,2)); // first 2 digits are day
                                mMonth = Integer.valueOf(textBox.getText().toString().substring(3,5)) - 1; // next 2 digits are month
                                mYear  = Integer.valueOf(textBox.getText().toString().substring(6,10)); // last 4 digits are year
                            } catch (Exception ex) {

                            }


                        }


                        DatePickerDialog dpd = new DatePickerDialog(ActivityAudit.this, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                // Written back with two-digit day and month, adding 1 to return to
                                // calendar month numbers; the option rows are refreshed because
                                // this box has no text listener.
                                textBox.setText( String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, year));
                                loadTableViewOptions();
                            }
                        }, mYear, mMonth, mDay);

                        dpd.show();

                    }


                });

                // Shows the stored answer; SaveAnswer reads this text back unchanged.
                textBox.setText(question.answer);

                ViewItem viewItemDate = new ViewItem(layoutDate);
                answersTableView.addViewItem(viewItemDate);

                break;

        // The time box follows the same pattern as the date box: no keyboard, and a 24-hour time
        // picker opens on tap.
        case getQuestionTypeTime:
            RelativeLayout layoutTime = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_time, null);
            textBox = (EditText) layoutTime.findViewById(R.id.edtTime);
            textBox.setHint(StringTableManager.stringForCode("AD1016"));
            textBox.setFocusable(false);
            textBox.setClickable(true);
            textBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);

                    // Only 5-character HH:mm text is parsed, for example "09:45" gives hour 9 and
                    // minute 45; otherwise the picker starts at the current time.
                    if (textBox.length() == 5) {
                        try {
                            hour   = Integer.valueOf(textBox.getText().toString().substring(0,2)); // first 2 digits are hours
                            minute = Integer.valueOf(textBox.getText().toString().substring(3)); // last 2 digits are minutes
                        } catch (Exception ex) {

                        }


                    }
                    TimePickerDialog dpd = new TimePickerDialog(ActivityAudit.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
                        {
                            // Written back as two-digit HH:mm, and the option rows are refreshed
                            // because the question now has an answer.
                            textBox.setText(String.format("%02d:%02d", hourOfDay, minute));
                            loadTableViewOptions();
                        }
                    }, hour, minute, true);
                    dpd.show();

                }


            });

            textBox.setText(question.answer);

            ViewItem viewItemTime = new ViewItem(layoutTime);
            answersTableView.addViewItem(viewItemTime);

            break;

        }
        // Renders the answer rows, then rebuilds the option rows so the picture row reflects the
        // loaded answer.
        answersTableView.commit();

        loadTableViewOptions();
    }

    /**
     * Edits the question-level note in a five-line box. OK stores the text and refreshes the note
     * row's checkmark; cancel discards the edit.
     */
    private void displayNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set dialog title
        builder.setTitle(StringTableManager.stringForCode("AD1017"));

        final EditText input = new EditText(this);
        input.setGravity(Gravity.TOP);
        input.setLines(5);
        input.setText(question.note);
        builder.setView(input);
        // Remove ugly line under EditText
        input.setBackground(null);

        builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                question.note = input.getText().toString();
                loadTableViewOptions();
            }
        });

        builder.setNegativeButton(StringTableManager.stringForCode("ML1009"), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close the dialog
            }
        });

        builder.show();

        // Set focus in EditText
        input.requestFocus();
    }



    /**
     * Edits one choice's note, responsibility and, for catalog choices, quantity. The
     * responsibility is written to the choice as soon as the spinner changes, even if the dialog
     * is later cancelled, while note and quantity are stored only on OK. Closing the dialog in any
     * way reloads the whole question so the row icons update.
     */
    private void displayChoiceNote(final Choice choice)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(choice.choiceDefinition.text);

        LayoutInflater layoutInflaterAndroid = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = layoutInflaterAndroid.inflate(R.layout.choice_value, null);

        final EditText input = (EditText) promptView.findViewById(R.id.txtNote);
        final EditText catQuantityInput = (EditText) promptView.findViewById(R.id.edtCatQuantity);

        ((TextView) promptView.findViewById(R.id.txtTitleNote)).setText(StringTableManager.stringForCode("AD1024"));
        ((TextView) promptView.findViewById(R.id.txtTitleResponsibility)).setText(StringTableManager.stringForCode("AD9104"));

        input.setText(choice.note);
        Spinner spinner = (Spinner) promptView.findViewById(R.id.spnResponsibility);

        final Visit visit = Visit.current();
        if (visit.responsibilities != null && visit.responsibilities.size() > 0)
        {
            List<String> list = new ArrayList<String>();
            // Position 0 is the none entry and position i + 1 stands for responsibilities[i].
            list.add(StringTableManager.stringForCode("AD4023")); // None

            // choiceListIdx ends at the position of the entry whose id matches the choice's
            // responsibility, so a match with the second entry gives position 2; a null or unknown
            // id leaves it at 0, the none entry.
            int idx = 1, choiceListIdx = 0;
            for (GenericIdPair item : visit.responsibilities)
            {
                list.add(item.name);
                if (choice.responsibility != null && choice.responsibility == item.id)
                    choiceListIdx = idx;
                ++idx;
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(dataAdapter);
            spinner.setSelection(choiceListIdx);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos == 0) { // None
                        choice.responsibility = null;
                    } else {
                        choice.responsibility = visit.responsibilities.get(pos - 1).id;
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    choice.responsibility = null;
                }
            });
        }
        else
        {
            // Hide Responsibility
            spinner.setVisibility(View.GONE);
            promptView.findViewById(R.id.txtTitleResponsibility).setVisibility(View.GONE);
        }

        // Catalog details are shown only for choices linked to a catalog item through a positive
        // catId; the item is looked up in the current visit's catalog.
        if (choice.choiceDefinition.catId > 0)
        {
            ((TextView) promptView.findViewById(R.id.txtTitleCatId)).setText(StringTableManager.stringForCode("NV5022"));
            ((TextView) promptView.findViewById(R.id.txtTitleCatNum)).setText(StringTableManager.stringForCode("NV5023"));
            ((TextView) promptView.findViewById(R.id.txtTitleCatName)).setText(StringTableManager.stringForCode("NV5024"));
            ((TextView) promptView.findViewById(R.id.txtTitleCatUnit)).setText(StringTableManager.stringForCode("NV5025"));
            ((TextView) promptView.findViewById(R.id.txtTitleCatQuantity)).setText(StringTableManager.stringForCode("NV5026"));

            ((TextView) promptView.findViewById(R.id.txtCatId)).setText(String.valueOf(choice.choiceDefinition.catId));

            // The item's num, name and unitName are used directly, and an empty unit name is shown
            // as " - ".
            CatalogItem item = Visit.current().getCatalogItemById(choice.choiceDefinition.catId) ;
            ((TextView) promptView.findViewById(R.id.txtCatNum)).setText(item.num);
            ((TextView) promptView.findViewById(R.id.txtCatName)).setText(item.name);
            ((TextView) promptView.findViewById(R.id.txtCatUnit)).setText(item.unitName.length() > 0 ? item.unitName : " - ");

            // A missing quantity leaves the field empty so the user has to enter one.
            if (choice.catQuantity != null)
            catQuantityInput.setText(choice.catQuantity);

            promptView.findViewById(R.id.layoutCatalogItem).setVisibility(View.VISIBLE);
        }
        else
        {
            promptView.findViewById(R.id.layoutCatalogItem).setVisibility(View.GONE);

        }

        // The dialog uses the inflated view that holds the note, responsibility and catalog
        // fields.
        builder.setView(promptView);
        builder.setInverseBackgroundForced(true);

        // OK stores the note text, and for catalog choices also the quantity.
        builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choice.note = input.getText().toString();

                if (choice.choiceDefinition.catId > 0) {
                    String quantityString = catQuantityInput.getText().toString();
                    // Empty input clears the quantity. A positive number is stored with two
                    // decimals and a dot whatever the locale, e.g. "3" becomes "3.00". Zero,
                    // negative or unparsable input keeps the previous value.
                    if (quantityString.length() == 0) {
                        choice.catQuantity = null;
                    } else {
                        try {
                            float quantity = Float.parseFloat(quantityString);
                            if (quantity > 0) {
                                choice.catQuantity = String.format(Locale.US, "%.2f", quantity);
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        });

        builder.setNegativeButton(StringTableManager.stringForCode("ML1009"), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close the dialog
            }
        });

        // The dismiss listener is attached to the shown dialog, so it runs after OK, cancel or any
        // other close.
        AlertDialog choiceQuestion = builder.show();
        choiceQuestion.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadQuestion();
            }
        });

        // Set focus in EditText
        if (choice.choiceDefinition.catId > 0 && choice.catQuantity == null) {
            // The quantity field gets focus when it is the value still needed to pass SaveAnswer;
            // otherwise the note field does.
            catQuantityInput.requestFocus();
        } else
            input.requestFocus();
    }

    /**
     * Edits only the choice note in a plain five-line box; OK stores the text without refreshing
     * any rows.
     */
    private void displayChoiceNote2(final Choice choice) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set dialog title
        builder.setTitle(choice.choiceDefinition.text);

        final EditText input = new EditText(this);
        input.setGravity(Gravity.TOP);
        input.setLines(5);
        input.setText(choice.note);
        builder.setView(input);
        // Remove ugly line under EditText
        input.setBackground(null);

        builder.setPositiveButton(StringTableManager.stringForCode("IP1001"), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                choice.note = input.getText().toString();
            }
        });

        builder.setNegativeButton(StringTableManager.stringForCode("ML1009"), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // if this button is clicked, just close the dialog
            }
        });

        builder.show();

        // Set focus in EditText
        input.requestFocus();
    }

    /**
     * Does nothing when the question has no choice list. Otherwise it shows the filter and adds
     * one row per matching choice: a selected choice gets a double checkmark when it carries a
     * responsibility above 0, a note or a quantity, else a single checkmark, plus the disclosure
     * accessory; an unselected choice with a description gets the description icon.
     */
    private void drawTableView() {

        if (question.choices == null)
            return;

        edtSearch.setVisibility(android.view.View.VISIBLE);
        answersTableView.clear();
        for (Choice choice : question.choices) {
            if (edtSearch.getText().length() > 0
                    && choice.choiceDefinition.text.toLowerCase().indexOf(edtSearch.getText().toString().toLowerCase()) == -1)
                continue;

            BasicItem item;
            item = new BasicItem(choice.choiceDefinition.text);
            if (choice.selected) {

                if ((choice.responsibility != null && choice.responsibility > 0) ||
                        (choice.note != null && choice.note.length() > 0) ||
                        (choice.catQuantity != null && choice.catQuantity.length() > 0))
                    item.setDrawable(R.drawable.checkmark_double);
                else
                    item.setDrawable(R.drawable.checkmark);
                item.setAccessoryType(BasicItemAccessoryType.detailDisclosureIndicator);
            }

            if (!isNullOrEmpty(choice.choiceDefinition.choiceDescription) && !choice.selected)
                item.setDrawable(R.drawable.hasdescription);

            item.setClickable(true);
            answersTableView.addBasicItem(item);
        }

        // A long press shows the choice's description text, when it has one, mapping the row back
        // through the same filter.
        answersTableView.setLongClickable(true);
        answersTableView.setLongClickListener(new UITableView.ClickListener() {
            @Override
            public void onClick(int index) {
                Choice choice = getChoiceByIndex(index);
                if (!isNullOrEmpty(choice.choiceDefinition.choiceDescription))
                    showSimpleTextForm(choice.choiceDefinition.choiceDescription);
            }
        });
    }

    /**
     * The menu item saves and closes the screen with the custom transition; a failed save leaves
     * the user on the current question.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(StringTableManager.stringForCode("IP1003")).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (SaveAnswer()) {
                            finish();
                            overridePendingTransition(R.anim.enter, R.anim.leave);
                        }
                        return false;
                    }
                });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Saves first and stays put if saving fails. On the first question it leaves the activity,
     * otherwise it clears the filter and shows the previous question.
     */
    @Override
    public void onBackPressed() {
        if (SaveAnswer()) {

            edtSearch.setText("");

            if (questionIndex == 0) {
                super.onBackPressed();
            } else {

                questionIndex--;
                loadQuestion();

            }
        }

    }

    /**
     * Copies the widget state into the current question and validates it, returning false to block
     * navigation. isAnswered is reset first and set again per type, and each path that returns
     * true also runs the barcode scoring step.
     */
    private boolean SaveAnswer() {
        question.isAnswered = false;

        switch (question.questionDefinition.questionType) {
            case questionTypeYesNo:
                // Stores both the localized Yes/No label and the boolean.
                question.answer = StringTableManager.stringForCode(rdbYes.isChecked() ? "AD1018" : "AD1019");
                question.yesNoAnswer = rdbYes.isChecked();
                question.isAnswered = true;
                break;

            // Any selected choice marks the question answered, but a selected catalog choice
            // without a quantity shows error NV5027 and fails. With nothing selected the save
            // succeeds and the question stays unanswered.
            case questionTypeMultipleChoiceOneAnswer:

                for (Choice c : question.choices) {
                    if (c.selected) {
                        if (c.choiceDefinition.catId > 0 && (c.catQuantity == null || c.catQuantity.length() == 0)) {
                            DisplayError(StringTableManager.stringForCode("NV5027"));
                            return false;
                        }
                            question.isAnswered = true;
                    }
                }

                break;

            case questionTypeMultipleChoiceMultipleAnswers:

                for (Choice c : question.choices) {
                    if (c.selected) {
                        if (c.choiceDefinition.catId > 0 && (c.catQuantity == null || c.catQuantity.length() == 0)) {
                            DisplayError(StringTableManager.stringForCode("NV5027"));
                            return false;
                        }
                            question.isAnswered = true;
                    }
                }

                break;

            // Empty text is saved as unanswered; text that is not a number fails without a message
            // and is not stored.
            case questionTypeNumberUnlimited:

                if (textBox.length() > 0) {
                    try {
                        Float.parseFloat(textBox.getText().toString());
                        question.isAnswered = true;
                    } catch (Exception ex) {
                        return false;
                    }
                }

                question.answer = textBox.getText().toString();
                break;

            // Bounds are inclusive: with lowNum 1 and highNum 10, "1" and "10" are accepted while
            // "10.5" shows error AD1020 and fails. Text that is not a number fails without a
            // message.
            case questionTypeNumberInRange:
                float num;
                // An empty answer is accepted as unanswered; the scoring call at the end still
                // runs.
                if (textBox.getText().toString().equals("")) {
                    question.answer = "";
                    question.isAnswered = false;
                    break;
                } else {
                    try {
                        num = Float.valueOf(textBox.getText().toString());
                        question.isAnswered = true;
                    } catch (Exception ex) {
                        return false;
                    }
                    if (num >= question.questionDefinition.lowNum && num <= question.questionDefinition.highNum) {
                        question.answer = textBox.getText().toString();
                    }
                    else {
                        DisplayError(StringTableManager.stringForCode("AD1020"));
                        return false;
                    }
                }
                break;

            // Any text is accepted, and only non-empty text counts as answered.
            case questionTypeFreeText:

                question.answer = textBox.getText().toString();
                question.isAnswered = textBox.getText().length() > 0;
                break;

            case getQuestionTypeDate:
            case getQuestionTypeTime:
                // The date or time is stored exactly as shown in the box.
                question.answer = textBox.getText().toString();
                question.isAnswered = textBox.getText().length() > 0;
                break;


        }

        // Runs after every successful save, including unanswered ones, so the barcode's score
        // follows the latest answers.
        barcodeData.calculateScoredValueIfNeeded();

        return true;
    }

    /**
     * Display a prompt view with the error message
     * @param message The Message to be prompt in the screen
     */
    private void DisplayError(String message){

        // The dialog cannot be dismissed by tapping outside; its single button closes it, and the
        // user stays on the current question.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("");

        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false);

        alertDialogBuilder.setPositiveButton(StringTableManager.stringForCode("ML2008"),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When the back key is pressed and saving fails, the event is consumed so the user stays
        // on the question; otherwise normal key handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!SaveAnswer())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Called for the answer text box, so typing the first character or clearing the box
        // enables or disables the picture row.
        loadTableViewOptions();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
