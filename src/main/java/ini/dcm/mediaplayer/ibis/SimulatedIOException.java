/*
 * An IOException subtype whose only state is the message it is built with.
 */
package ini.dcm.mediaplayer.ibis;

import java.io.IOException;

public final class SimulatedIOException extends IOException {

	public SimulatedIOException(String explanationMessage){
		super(explanationMessage);
	}
}
