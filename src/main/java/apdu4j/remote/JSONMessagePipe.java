/*
 * Contract for a pipe that sends and receives messages as string-keyed maps.
 */
package apdu4j.remote;

import java.io.IOException;
import java.util.Map;

public interface JSONMessagePipe {
  void send(Map<String, Object> msg) throws IOException;
    
  Map<String, Object> recv() throws IOException;
    
  /** Closes the pipe */
  void close();
}
