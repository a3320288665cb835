/*
 * Tests the keyword search over public pictures on LSearchActivity. Each test seeds a unique word
 * into three of another account's picture titles, makes two of them public, and then signs in as a
 * different user to search. The first test follows a suggestion into results, search history and
 * the server's hot keywords. The second uses reflection to check that the results list is filled
 * only when the main looper runs. seed, open and FLAG are reused by SearchModesJobsTest.
 */
package at.obvenor.Limagegroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.AppTestSupport;
import at.obvenor.LCustomClass.AppPrefs;
import at.obvenor.R;
import at.obvenor.http.TokenHelper;

import java.awt.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search over public pictures (LSearchActivity, opened from the capture tab's search bar). */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    static final String FLAG = "https://www.photo-cloud.example:8081/loganalysis/updateFilePublicFlag";

    /** Another user's pictures titled with the word: the first two made public, the third kept private. */
    static String seed(String word) throws Exception {
        // signIn stores the new account's token, so the loadToken call at the flag post acts as
        // the owner of the uploads.
        String user = AppTestSupport.signIn("pass1234");
        String[] stamps = {"20240307100000000", "20240307110000000", "20240307120000000"};
        for (int i = 0; i < 3; i++) {
            // The first element of upload's result is the cloud file name; the titles come out as
            // word0, word1 and word2.
            String name = CloudSeed.upload(user, stamps[i], "jpg", CloudSeed.jpeg(Color.BLUE), word + i, "西湖", 30.25, 120.15)[0];
            if (i < 2) {
                AppTestSupport.post(FLAG, TokenHelper.loadToken(), "fileName", name, "isPublic", "true");
            }
        }
        return user;
    }

    static LSearchActivity open(Application app) {
        Intent intent = new Intent(app, LSearchActivity.class);
        intent.putExtra("hotSearch", "");
        return Robolectric.buildActivity(LSearchActivity.class, intent).setup().get();
    }

    @Test
    public void keywordSuggestionFindsThePublicPictures() throws Exception {
        Application app = AppTestSupport.app();
        // The nanoTime suffix in base 36 makes the word unique per run, so pictures seeded by
        // earlier runs can't match.
        String word = "湖景" + Long.toString(System.nanoTime(), 36);
        seed(word);
        // A second signIn switches to a new account, so the search is made by someone other than
        // the owner.
        AppTestSupport.signIn("pass1234");
        LSearchActivity search = open(app);
        ((EditText) search.findViewById(R.id.searchEditText)).setText(word);
        ViewGroup suggestions = search.findViewById(R.id.suggestion_line);
        // Exactly two suggestions are expected: one per public picture, with the private third
        // left out.
        assertTrue(AppTestSupport.idleUntil(() -> suggestions.getChildCount() == 2, 10000));
        TextView first = suggestions.getChildAt(0).findViewById(R.id.text_tv);
        first.performClick();
        RecyclerView results = search.findViewById(R.id.recyclerView);
        assertTrue(AppTestSupport.idleUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() >= 1, 10000));
        // Choosing a suggestion must copy its text into the box, add it to the saved history and
        // count it among the server's hot keywords.
        assertEquals(first.getText().toString(), ((EditText) search.findViewById(R.id.searchEditText)).getText().toString());
        assertTrue(AppPrefs.getSearchHistory(app).toString().contains(first.getText()));
        assertTrue(AppTestSupport.post("https://www.photo-cloud.example:8090/es/pictures/hotKeywords", "").contains(first.getText()));
    }

    @Test
    public void searchResultsChangeOnlyOnTheMainThread() throws Exception {
        Application app = AppTestSupport.app();
        String word = "湖畔" + Long.toString(System.nanoTime(), 36);
        seed(word);
        AppTestSupport.signIn("pass1234");
        LSearchActivity search = open(app);
        ((EditText) search.findViewById(R.id.searchEditText)).setText(word);
        search.onClickSearch(search.findViewById(R.id.search_tv));
        // Reads the activity's own list instance, so later changes to it show through found.
        java.lang.reflect.Field field = LSearchActivity.class.getDeclaredField("resultList");
        field.setAccessible(true);
        java.util.List<?> found = (java.util.List<?>) field.get(search);
        // while the main looper does not run, the reply may not touch the results
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            assertTrue(found.isEmpty());
        }
        // Once the looper runs, both public pictures arrive.
        assertTrue(AppTestSupport.idleUntil(() -> found.size() == 2, 10000));
    }
}
