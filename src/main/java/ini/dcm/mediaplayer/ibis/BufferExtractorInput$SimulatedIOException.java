package ini.dcm.mediaplayer.ibis;

import java.io.IOException;

public final class BufferExtractorInput$SimulatedIOException extends IOException {

	public BufferExtractorInput$SimulatedIOException(String explanationMessage){
		super(explanationMessage);
	}
}
