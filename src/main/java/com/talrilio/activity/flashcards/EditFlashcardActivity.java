/*
 * Edits the shared Flashcard.current on one screen: the activity closes at once when no card is
 * set, and otherwise treats a card with no deck as new. If the card's data is not loaded yet, it
 * is requested from FlashcardManager.current, and the reply is copied into the same card object.
 * The switch, the radios, the language spinner and the text field write the user's choices
 * straight into the card, and most of them also store those choices in Settings as defaults.
 * syncFlashcardData, syncText and onTypeChanged push card state back into the views. The
 * create/save item adds the card to the chosen deck, saves and finishes with SUCCESS; Up instead
 * copies loaded data back to the card's original.
 */
package com.talrilio.activity.flashcards;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.talrilio.R;
import com.talrilio.Settings;
import com.talrilio.activity.TFDActivity;
import com.talrilio.flashcards.Deck;
import com.talrilio.flashcards.DeckManager;
import com.talrilio.flashcards.Flashcard;
import com.talrilio.flashcards.FlashcardManager;
import com.talrilio.flashcards.FlashcardType;
import com.talrilio.utils.Utils;

public class EditFlashcardActivity extends TFDActivity
{
  /**
   * Result reported to the caller only after the card has been added to a deck and saved; other
   * exits leave the default result.
   */
  public static final int SUCCESS = RESULT_FIRST_USER;

  /**
   * Same object as Flashcard.current, so every edit changes the shared card directly.
   */
  private Flashcard flashcard;

  /**
   * True when the card had no deck at start; it picks the title and whether create or save is
   * shown.
   */
  private boolean isNew;
  /**
   * Set only by the deck spinner's callback; while it is null, the create/save action does
   * nothing.
   */
  private Deck currentDeck;

  /**
   * Kept so refreshMenu can update items later; it is null until onCreateOptionsMenu runs, and
   * refreshMenu checks for that.
   */
  private Menu menu;

  private Settings settings;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    settings = Settings.getInstance(this);

    // Window features must be requested before setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    setContentView(R.layout.flashcard_edit);

    // With no card to edit, the screen closes, and the return skips setup that would dereference
    // null.
    if (Flashcard.current == null)
    {
      finish();
      return;
    }

    flashcard = Flashcard.current;
    isNew = flashcard.deck == null;

    // The reply arrives after the views below are set up, so onFlashcardReceived re-runs
    // syncFlashcardData to enable what the new data allows.
    if (!flashcard.isDataLoaded)
    {
      setProgressBarIndeterminateVisibility(true);
      FlashcardManager.current.requestFlashcardData(flashcard, new FlashcardManager.OnFlashcardReceivedListener()
      {
        @Override
        public void onFlashcardReceived(Flashcard dataSource)
        {
          setProgressBarIndeterminateVisibility(false);
          // The data is copied into the existing card rather than replacing it, so every listener
          // that holds flashcard keeps seeing the same object.
          flashcard.copyDataFrom(dataSource);
          syncFlashcardData();
        }

        @Override
        public void onFailed()
        {
          setProgressBarIndeterminateVisibility(false);
          // On failure the card stays unloaded, so storeRetrievedData later skips copying it back.
          Utils.toast(EditFlashcardActivity.this, R.string.ds_status_problem);
        }
      });
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null)
    {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(isNew ? R.string.newFlashcard : R.string.editFlashcard);
    }

    ((TextView) findViewById(R.id.word)).setText(flashcard.word);

    Switch swtInvert = (Switch) findViewById(R.id.invert_switch);
    // The card sides are swapped by moving the two layouts between the containers; both containers
    // are emptied first because a view can have only one parent. When checked, the front shows the
    // text and the back shows the word.
    swtInvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
      {
          flashcard.isInverted = isChecked;
          settings.setFlashcardDefaultIsInverted(isChecked);

          LinearLayout frontSide = findViewById(R.id.front_side);
          LinearLayout wordLayout = findViewById(R.id.word_layout);
          LinearLayout backSide = findViewById(R.id.back_side);
          LinearLayout textLayout = findViewById(R.id.text_layout);

          frontSide.removeAllViews();
          backSide.removeAllViews();

          if (isChecked)
          {
              frontSide.addView(textLayout);
              backSide.addView(wordLayout);
          }
          else
          {
              frontSide.addView(wordLayout);
              backSide.addView(textLayout);
          }
      }
    });
    // setChecked calls the listener only when it changes the switch's state, so the swap above
    // runs on opening only if this changes the switch's state.
    swtInvert.setChecked(flashcard.isInverted);

    RadioButton btnRadio1 = (RadioButton) findViewById(R.id.flashcard_type1);
    RadioButton btnRadio2 = (RadioButton) findViewById(R.id.flashcard_type2);

    // The same two radios serve both card families; each tag holds its FlashcardType, so one
    // listener reads the type from whichever button was checked. They are checked before the
    // listeners are attached, so opening the screen writes no defaults.
    if (flashcard.isThesaurusCard())
    {
      btnRadio1.setText(R.string.flashcardSynonym);
      btnRadio2.setText(R.string.flashcardAntonym);

      btnRadio1.setTag(FlashcardType.SYNONYM);
      btnRadio2.setTag(FlashcardType.ANTONYM);

      btnRadio1.setChecked(flashcard.type == FlashcardType.SYNONYM);
      btnRadio2.setChecked(flashcard.type == FlashcardType.ANTONYM);
    }
    else
    {
      btnRadio1.setText(R.string.flashcardDefinition);
      btnRadio2.setText(R.string.flashcardTranslation);

      btnRadio1.setTag(FlashcardType.DEFINITION);
      btnRadio2.setTag(FlashcardType.TRANSLATION);

      btnRadio1.setChecked(flashcard.type == FlashcardType.DEFINITION);
      btnRadio2.setChecked(flashcard.type == FlashcardType.TRANSLATION);
    }

    CompoundButton.OnCheckedChangeListener rbListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
        {
            // A radio that becomes unchecked also reports here with false; ignoring it leaves only
            // the newly checked button to act.
            if (!isChecked) return;

            flashcard.type = (FlashcardType) compoundButton.getTag();
            settings.setFlashcardDefaultType(flashcard.type);

            // Index 0 is set before onTypeChanged, so the text shown next belongs to the new type.
            flashcard.setCurrentText(0);

            onTypeChanged();
        }
    };

    btnRadio1.setOnCheckedChangeListener(rbListener);
    btnRadio2.setOnCheckedChangeListener(rbListener);

    findViewById(R.id.choose_text_button).setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(EditFlashcardActivity.this, ChooseDefinitionActivity.class);
            intent.setAction(Intent.ACTION_PICK);

            // onActivityResult ignores this request code and the result code, so even a cancelled
            // pick reloads the field from the card.
            startActivityForResult(intent, 1);
        }
    });

    Spinner decksSpinner = findViewById(R.id.decksSpinner);

    // The spinner is preselected with flashcard.deck, which is null for a new card; onDeckSelected
    // is the only place currentDeck is set.
    new DeckManager(this).initSpinner(decksSpinner, new DeckManager.OnDeckSelectedListener()
    {
        @Override
        public void onDeckSelected(Deck deck)
        {
            EditFlashcardActivity.this.currentDeck = deck;
        }

        @Override
        public void onDecksChanged() {}
    }, flashcard.deck);

    final EditText editText = findViewById(R.id.flashcard_text);

    editText.addTextChangedListener(new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s)
        {
            // Every change, including the one syncText makes through setText, writes back to the
            // card and re-checks whether the menu items are enabled.
            flashcard.text = editText.getText().toString();
            refreshMenu();
        }

    });

    // Syncs with whatever data is present now; a pending load syncs again when it arrives.
    syncFlashcardData();
    onTypeChanged();
  }

  /**
   * Enables each type radio only when the card has data for that type, and enables the choose
   * button only when the current type has texts.
   */
  private void syncFlashcardData()
  {
      RadioButton btnRadio1 = (RadioButton) findViewById(R.id.flashcard_type1);
      RadioButton btnRadio2 = (RadioButton) findViewById(R.id.flashcard_type2);

      if (flashcard.isThesaurusCard())
      {
          btnRadio1.setEnabled(flashcard.isTypeAvailable(FlashcardType.SYNONYM));
          btnRadio2.setEnabled(flashcard.isTypeAvailable(FlashcardType.ANTONYM));
      }
      else
      {
          btnRadio1.setEnabled(flashcard.isTypeAvailable(FlashcardType.DEFINITION));
          btnRadio2.setEnabled(flashcard.isTypeAvailable(FlashcardType.TRANSLATION));
      }

      findViewById(R.id.choose_text_button).setEnabled(flashcard.getCurrentTexts() != null);

      // The language spinner is filled only when translations exist. selectedLang stays 0 unless a
      // code matches langTo, ignoring case: for translations en, fr, de and langTo "FR", it
      // becomes 1.
      if (flashcard.translations != null)
      {
          String[] languages = new String[flashcard.translations.length];
          int selectedLang = 0;
          int i = 0;

          for (Flashcard.Translation t : flashcard.translations)
          {
              if (t.langCode.equalsIgnoreCase(flashcard.langTo)) selectedLang = i;

              languages[i++] = t.langName;
          }

          Spinner languageSpinner = (Spinner) findViewById(R.id.language_spinner);

          ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                                                                 languages);
          arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          languageSpinner.setAdapter(arrayAdapter);

          languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
          {
              @Override
              public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
              {
                  // The spinner position matches translations because languages was built in the
                  // same order. The spinner's own report of the card's language changes nothing.
                  if (flashcard.translations[i].langCode.equalsIgnoreCase(flashcard.langTo))
                      return;
                  flashcard.langTo = flashcard.translations[i].langCode;
                  settings.setFlashcardDefaultLangTo(flashcard.langTo);

                  // Same reset as for a type change, so the text shown comes from the new
                  // language.
                  flashcard.setCurrentText(0);
                  onTypeChanged();
              }

              @Override
              public void onNothingSelected(AdapterView<?> adapterView) {}
          });

          // The selection comes back through onItemSelected, where the guard stops it from
          // resetting the card's current text.
          languageSpinner.setSelection(selectedLang);
      }
  }

  /**
   * Setting the field's text fires afterTextChanged, which stores the same text back into the
   * card.
   */
  private void syncText()
  {
      EditText editText = findViewById(R.id.flashcard_text);

      editText.setText(flashcard.text);
  }

  /**
   * Refreshes the text and the choose button's title, and shows the language row only for
   * translation cards.
   */
  private void onTypeChanged()
  {
      syncText();

      ((Button) findViewById(R.id.choose_text_button)).setText(flashcard.getChooseButtonTitle());

      findViewById(R.id.language_layout).setVisibility(flashcard.type == FlashcardType.TRANSLATION ? View.VISIBLE
                                                     : View.GONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
      // Reloads the field from the card after the picker closes, whatever the result, so a text
      // changed in the card shows here.
      syncText();

      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.menu = menu;

    getMenuInflater().inflate(R.menu.edit_flashcard_menu, menu);

    // Only one of the two items is visible, chosen by isNew; both share the listener below.
    menu.findItem(R.id.save).setVisible(!isNew);
    menu.findItem(R.id.create).setVisible(isNew);

    MenuItem.OnMenuItemClickListener menuItemListener = new MenuItem.OnMenuItemClickListener()
    {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem)
      {
        // With no deck chosen, the tap is consumed and nothing is saved.
        if (currentDeck == null) return true;

        // The card is added to the deck before the manager saves, so the save includes it; the
        // result is set before finish so the caller receives it.
        flashcard.addFlashcardToDeck(currentDeck);

        FlashcardManager.current.save();

        setResult(SUCCESS);

        finish();

        return true;
      }
    };

    menu.findItem(R.id.create).setOnMenuItemClickListener(menuItemListener);
    menu.findItem(R.id.save).setOnMenuItemClickListener(menuItemListener);

    // Edits made before the menu existed skipped refreshMenu, so the text-length rule is applied
    // here once.
    refreshMenu();

    return true;
  }

  private void refreshMenu()
  {
      if (menu == null) return;

      // Empty text disables both create and save.
      boolean yes = flashcard.text.length() > 0;

      menu.findItem(R.id.create).setEnabled(yes);
      menu.findItem(R.id.save).setEnabled(yes);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // Up copies the loaded data back to the card's original before closing.
      storeRetrievedData();

      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  private void storeRetrievedData()
  {
    // An unloaded card has nothing to copy; a null original is skipped too.
    if (!flashcard.isDataLoaded) return;

    Flashcard fc = flashcard.getOriginal();

    if (fc != null) fc.copyDataFrom(flashcard);
  }
}
