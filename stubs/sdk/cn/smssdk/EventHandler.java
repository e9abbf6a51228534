// Stand-in for the Mob SMS SDK: receives the SMS service's events.
package cn.smssdk;

public abstract class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}
