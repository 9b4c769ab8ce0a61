/*
 * Callback contract that reports connection success or failure and the end of a task with a
 * message.
 */
package co.bralenix.powzysdk_android;

public interface BralenixConnectionNotifier {
	public abstract void didUnsuccessfullyEndTask(String endMessage);
	public abstract void didSuccessfullyEndTask(String endMessage);
	public abstract void didConnectSuccessfully();
	public abstract void didConnectUnsuccessfully();
}
