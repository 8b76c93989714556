package unnamed;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void loadingScreenShowsUntilTheBookIsReadThenTheReader() {
        Phone.start();
        Phone.await("the book", BookLoader::isFinished);
        BookLoader.finished = false;
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.await("the loading screen", () -> Phone.screen() instanceof LoadingScreen);
        Phone.sleep(1500);
        Phone.await("the loading screen", () -> Phone.screen() instanceof LoadingScreen);

        BookLoader.finished = true;
        Phone.await("the reader", () -> Phone.screen() instanceof PageReader);
    }
}
