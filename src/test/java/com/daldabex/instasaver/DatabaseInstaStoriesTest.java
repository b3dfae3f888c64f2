/*
 * Robolectric tests for DatabaseInstaStories, which stores downloaded stories and the media items
 * of each story. They check that saving under an existing id updates the row in place, that
 * stories are listed newest first, that items are listed per story with their on-disk state, that
 * lookups by id return empty models on a miss, and that dropping one story or all stories removes
 * the matching items. The story and item helpers build rows with fixed dates, sizes and URLs, so
 * tests vary only ids, names and local paths.
 */
package com.daldabex.instasaver;

import com.daldabex.instasaver.database.DatabaseInstaStories;
import com.daldabex.instasaver.models.ModelItems;
import com.daldabex.instasaver.models.ModelStories;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseInstaStoriesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DatabaseInstaStories database;

    @Before
    public void setUp() {
        database = new DatabaseInstaStories(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savingAStoryOrItemAgainUpdatesItsRowInPlace() {
        // The same story id and media id are saved twice; each should leave one row holding the
        // newer values.
        database.addUpdateStory(story("1", "old_name"));
        database.addUpdateStory(story("1", "new_name"));
        database.addUpdateMediaItem("1", item("11", "/old.jpg"));
        database.addUpdateMediaItem("1", item("11", "/new.jpg"));

        assertEquals(1, database.listAllStories().size());
        assertEquals("new_name", database.listAllStories().get(0).get_username());
        assertEquals(1, database.listAllMediaItems("1").size());
        assertEquals("/new.jpg", database.listAllMediaItems("1").get(0).get_local_uri());
    }

    @Test
    public void storiesAreListedNewestFirstAndAnUpdateKeepsThePlace() throws Exception {
        database.addUpdateStory(story("1", "first"));
        // The second story must get a later created value, since stories are listed newest first.
        Thread.sleep(1100); // KEY_CREATED counts whole seconds
        database.addUpdateStory(story("2", "second"));
        // Renaming story 1 after story 2 was added still leaves it second, so an update keeps the
        // original created value.
        database.addUpdateStory(story("1", "first_renamed"));

        ArrayList<ModelStories> stories = database.listAllStories();
        assertEquals("2", stories.get(0).get_story_id());
        assertEquals("first_renamed", stories.get(1).get_username());
    }

    @Test
    public void itemsAreListedPerStoryWithTheirFileStateAndLookedUpByMediaId() throws Exception {
        // Only 11.jpg is created; 12.mp4 is never written, so the second item reports that its
        // file is missing.
        File saved = folder.newFile("11.jpg");
        database.addUpdateStory(story("1", "one"));
        database.addUpdateStory(story("2", "two"));
        database.addUpdateMediaItem("1", item("11", saved.getPath()));
        ModelItems video = item("12", folder.getRoot() + "/12.mp4");
        video.set_is_video(true);
        database.addUpdateMediaItem("1", video);
        database.addUpdateMediaItem("2", item("21", "/21.jpg"));

        ArrayList<ModelItems> items = database.listAllMediaItems("1");
        assertEquals(2, items.size());
        assertTrue(items.get(0).is_file_exist());
        assertFalse(items.get(1).is_file_exist());
        assertTrue(items.get(1).is_video());

        ModelItems hit = database.isMediaAlreadyDownloaded("12");
        assertEquals("12", hit.get_media_id());
        assertEquals(video.get_local_uri(), hit.get_local_uri());
        assertTrue(hit.is_video());
        // A miss returns a model with an empty id and an empty local path.
        ModelItems miss = database.isMediaAlreadyDownloaded("99");
        assertEquals("", miss.get_media_id());
        assertEquals("", miss.get_local_uri());
    }

    @Test
    public void storyIsFoundByIdOrComesBackEmpty() {
        database.addUpdateStory(story("1", "one"));

        ModelStories hit = database.getStoryFromId("1");
        assertEquals("one", hit.get_username());
        // 1700000000 is the fixed date set by the story helper.
        assertEquals(1700000000, hit.get_date());
        assertEquals("https://www.instagram.com/p/s1", hit.get_server_url());
        assertEquals("", database.getStoryFromId("2").get_story_id());
    }

    @Test
    public void droppingAStoryCascadesToItsItemsAndDropAllEmptiesBothTables() {
        database.addUpdateStory(story("1", "one"));
        database.addUpdateStory(story("2", "two"));
        database.addUpdateMediaItem("1", item("11", "/11.jpg"));
        database.addUpdateMediaItem("2", item("21", "/21.jpg"));
        // Story 3 was never saved, and its item is not found afterwards.
        database.addUpdateMediaItem("3", item("31", "/31.jpg"));
        assertEquals("", database.isMediaAlreadyDownloaded("31").get_local_uri());

        // Dropping story 1 removes its item 11 but keeps item 21 of story 2.
        database.dropParticularStory("1");
        assertEquals(1, database.listAllStories().size());
        assertEquals("", database.isMediaAlreadyDownloaded("11").get_local_uri());
        assertEquals("/21.jpg", database.isMediaAlreadyDownloaded("21").get_local_uri());

        database.dropAllStories();
        assertTrue(database.listAllStories().isEmpty());
        assertTrue(database.listAllMediaItems("2").isEmpty());
    }

    private static ModelStories story(String id, String user) {
        return new ModelStories(id, 1700000000, "", user, "", "", "https://www.instagram.com/p/s" + id, 150, 120);
    }

    private static ModelItems item(String id, String localUri) {
        // The remote URL points at the local resolver port but is never fetched in these tests.
        ModelItems item = new ModelItems(id, "http://127.0.0.1:8765/" + id + ".jpg", false, "", 0);
        item.set_local_uri(localUri);
        return item;
    }
}
