package ads;

/**
 * Stand-in, in stubs/, for the ad service's holder of a loaded interstitial. Nothing loads one
 * here, so interstitial stays null unless a caller sets it; show() shows nothing and only prints.
 */
public class InterstitialAdHolder {
    public static Interstitial interstitial;

    public static class Interstitial {
        public boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }

        public void show() {
            System.out.println("InterstitialAdHolder stand-in: interstitial shown");
        }
    }
}
