/*
 * Plays one MIDI background track at a time, loaded from /audio/<name>, through static fields that
 * every method shares: the player, the track name, its loop count and the volume. play reuses the
 * open player when the name and loop count match, and otherwise releases it and loads the new
 * track. With volume 0, play records the track but opens no player, so a later positive setVolume
 * loads it then. setVolume muting, release and failures all drop the player; play reloads when
 * called again.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    // 当前播放的 MIDI 播放器
    private static Player player;
    // 当前同步的曲名
    private static String trackName;
    // 当前同步的循环信息
    private static int loopCount;
    // 当前同步的音量
    private static int volume;

    static {
        volume = 100;
    }

    /**
     * 设置音量
     */
    public static void setVolume(int m) {
        try {
            if (m > 0) {
                // Already audible: only the level of the open player changes, or the remembered
                // track is loaded if no player is open.
                if (volume > 0) {
                    volume = m;
                    if (player != null) {
                        final Controllable p = (Controllable) player;
                        ((VolumeControl) p.getControl("VolumeControl")).setLevel(m);
                    } else {
                        play(trackName, loopCount);
                    }
                } else {
                    volume = m;
                    play(trackName, loopCount);
                }
            } else {
                // A value of zero or less mutes by releasing the player; the track is kept.
                volume = m;
                // release clears trackName, so it is saved and put back to let a later unmute
                // reload the same track.
                String track = trackName;
                release();
                trackName = track;
            }
        } catch (Exception ex) {
            volume = m;
            if (m > 0) {
                play(trackName, loopCount);
            }
        }
    }

    /**
     * 开始播放（外界调用）
     */
    public static void play(final String s, final int loopCount) {
        // 已经打开了该MIDI，直接开始播放
        if (MusicPlayer.trackName != null && player != null && MusicPlayer.trackName.equals(s) && MusicPlayer.loopCount == loopCount) {
            startPlayer();
            return;
        }
        // A null name with no matching player plays nothing and leaves the current state as it is.
        if (s == null) {
            return;
        }
        if (player != null) {
            release();
        }
        MusicPlayer.trackName = s;
        MusicPlayer.loopCount = loopCount;
        // Muted: the track and loop count are kept for setVolume to load later.
        if (volume == 0) {
            return;
        }

        // 加载新曲
        try {
            (player = Manager.createPlayer(s.getClass().getResourceAsStream
                    (new StringBuffer("/audio/").append(s).toString()), "audio/midi")).realize();
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(volume);
            player.setLoopCount(loopCount);
            startPlayer();
        } catch (Exception ex) {
            // On failure, close the player and forget the track so the next play call loads it
            // again.
            GameUtil.log(ex.getClass());
            release();
        }
    }

    private static void startPlayer() {
        // State 400 is Player.STARTED, so start is called only when the player is not already
        // running.
        if (player != null && (player == null || player.getState() != 400)) {
            try {
                player.start();
            } catch (Exception ex) {
                GameUtil.log(ex.getClass());
                player.close();
                player = null;
            }
        }
    }

    /**
     * 暂停
     */
    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception ex) {
            GameUtil.log(ex.getClass());
            player = null;
        }
    }

    /**
     * 停止并释放资源
     */
    public static void release() {
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            trackName = null;
        } catch (Exception ex) {
        }
        // Asks for garbage collection so the closed player's memory can be reclaimed before
        // another track loads.
        System.gc();
    }

    /**
     * 暂停播放（外界调用）
     */
    public static void stopPlayback() {
        stop();
    }

    /**
     * 重新播放（外界调用）
     */
    public static void replay() {
        play(trackName, loopCount);
    }

    /**
     * 获取当前曲名（外界调用）
     */
    public static String getTrackName() {
        return trackName;
    }
}
