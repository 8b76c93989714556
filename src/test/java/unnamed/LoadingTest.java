/*
 * Holds the book's finished flag down to keep the loading screen up, then releases it and expects
 * the reader.
 */
package unnamed;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void loadingScreenShowsUntilTheBookIsReadThenTheReader() {
        Phone.start();
        Phone.await("the book", BookLoader::isFinished);
        // Clearing the flag after the real load makes the Viewer wait.
        BookLoader.finished = false;
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.awaitScreen(LoadingScreen.class);
        // Still loading after a second and a half.
        Phone.sleep(1500);
        Phone.awaitScreen(LoadingScreen.class);

        BookLoader.finished = true;
        Phone.awaitScreen(PageReader.class);
    }
}
