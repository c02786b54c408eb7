// Stand-in for ThinkingData's TDStrategy, the remote strategy (game config) module (the registry does not serve
// the library). It keeps the trigger listener; with no strategy server here, no strategy ever triggers.
package cn.thinkingdata.strategy;

public class TDStrategy {
    private static TriggerListener triggerListener;

    public interface TriggerListener {
        void onTrigger(TriggerResult result);
    }

    public static class TriggerResult {
        private final String content;

        public TriggerResult(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }
    }

    public static void setTriggerListener(TriggerListener listener) {
        triggerListener = listener;
    }
}
