// Stand-in for android-gif-drawable's AnimationListener (its native code cannot load on a JVM).
package pl.droidsonroids.gif;

public interface AnimationListener {
    void onAnimationCompleted(int loopNumber);
}
