/*
 * Shows the texts of the shared Flashcard.current as a tappable list; a tap stores the chosen
 * index on that card and closes with RESULT_OK so the screen that started this one can show the
 * new text. Closing by the up arrow sets no result and leaves the card as it was.
 */
package com.talrilio.activity.flashcards;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.talrilio.R;
import com.talrilio.activity.TFDActivity;
import com.talrilio.flashcards.Flashcard;

/**
 * Lists the texts of Flashcard.current for its current type and language. The one chosen becomes
 * the card's text; EditFlashcardActivity shows it again in onActivityResult.
 */
public class ChooseDefinitionActivity extends TFDActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run even on the early-finish path, because the activity lifecycle
        // requires it.
        super.onCreate(savedInstanceState);

        // The card is read from a static field shared with the calling screen, so it must be set
        // before this activity starts; a null card is handled like a card with no texts.
        final Flashcard flashcard = Flashcard.current;
        String[] texts = flashcard == null ? null : flashcard.getCurrentTexts();

        // Nothing to choose from: the screen closes at once and the card keeps its text.
        if (texts == null) {
            finish();
            return;
        }

        setContentView(R.layout.choose_definition);

        // The action bar depends on the theme and can be absent, hence the null check; its up
        // arrow is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(flashcard.getChooseButtonTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = findViewById(R.id.definitionList);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, texts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is in the order of getCurrentTexts, so the position is the text's index.
                flashcard.setCurrentText(position);
                // The result has to be set before finish() for the caller to receive it.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No result is set here, so the caller gets the default RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
