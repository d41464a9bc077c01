package app.core.game.launch.helper;

/**
 * Launch steps report through this callback whether the launch goes on.
 */
public class LaunchHelper {
    public interface LaunchCallback {
        /**
         * proceed lets the launch go on; onFinish ends it with a result.
         */
        void proceed();

        void onFinish(Object result);
    }
}
