import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// ************************************************************************************************
// Simple music player class that can contain two tracks with different priority.
// ************************************************************************************************
public class MusicPlayer {
  // Data members
  private boolean               ready = false;
  private int                   currentTrack = -1;
  private Player[]              players;
  private int[]                 priorities;

  // sources
  static String[] trackSources = { "/bg_loop_01.mid", "audio/midi",
                                   "/theme.mid", "audio/midi" };
  
  // ************************************************************************************************
  // Creates a new MusicPlayer and creates the players for all tracks.
  // ************************************************************************************************
  public MusicPlayer(PeteyAndJaydee main) {
    
    // Set first and cleared on any error while building the players, so play never touches players
    // that were only partly built.
    this.ready = true;
    
    try {
      this.players = new Player[2];
      this.priorities = new int[2];

      // create players
      for (int i = 0; i < 2; i++) {
        this.players[i] = Manager.createPlayer(this.getClass().getResourceAsStream(trackSources[i*2]), trackSources[i*2+1]);
      }

      // set priorities
      this.priorities[0] = 2;
      this.priorities[1] = 1;
      
      // only the first track will be looped
      this.players[0].setLoopCount(-1);    
    } catch (Exception e) {
      this.ready = false;
    }
  }

  // ************************************************************************************************
  // Tries to play the specified track.
  // ************************************************************************************************
  public void play(int track) {
    if (!SettingsStore.isSoundEnabled()  || !this.ready) {
      return;
    }
    
    int trackToStopIndex;
    
    try {
      
      // find out which track is playing
      trackToStopIndex = this.findPlayingTrack();
      
      // no track is playing, or the requested track is the current one
      if (trackToStopIndex == -1 || track == this.currentTrack) {
        if (track != this.currentTrack) {
          this.stopAll();
          this.players[track].prefetch();
          this.currentTrack = track;
        }
        this.players[track].start();
      }
      else {
        if (this.priorities[trackToStopIndex] < this.priorities[track]) {
          if (track != this.currentTrack) {
            this.stopAll();
            this.players[track].prefetch();
            this.currentTrack = track;
          }
          this.players[track].start();
        }
      }
    } catch (Exception e) {
      // nothing to do
    }
  }

  // ************************************************************************************************
  // Stops all tracks.
  // ************************************************************************************************
  public void stop() {
    this.stopAll();
  }
  
  public void release() {
    // do nothing
  }
  
  // ************************************************************************************************
  // Returns the index of the currently playing track, or -1.
  // ************************************************************************************************
  public int findPlayingTrack() {
    int trackIndex = -1;
    
    for (int i = 0; i < 2; i++) {
      if (this.players[i] != null && this.players[i].getState() == Player.STARTED) {
        trackIndex = i;
        break;
      }
    }
    
    return trackIndex;
  }
  
  // ************************************************************************************************
  // Stops all current tracks.
  // ************************************************************************************************
  private void stopAll() {
    for (int i = 0; i < 2; i++) {
      try {
        if (this.players[i] != null) {
          this.players[i].stop();
        }
      } catch (Exception e) {
        // nothing to do
      }
    }
  }
}
