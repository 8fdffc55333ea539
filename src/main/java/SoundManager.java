/*
 * Plays looping background music and sound effects through the MIDP media API. One music player at
 * a time is kept: playMusic closes the old one and opens a new one, while pauseMusic and
 * resumeMusic stop and restart it without releasing it. Sound-effect players are built once by
 * loadSfx and reused. Every start checks the enabled flag, which starts false, so nothing plays
 * until enableSound; refreshMusic applies a changed flag to the current music.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// 声音管理器
public final class SoundManager {
    // 音乐文件
    private static String[] MUSIC_FILES = {"piantou.mid","haidi.mid","shandong.mid","BOSS.mid"};
    private static String[] SFX_FILES = {"jian.wav"};

    /**
     * Null when no music is loaded; every helper here skips a null player.
     */
    private static Player currentMusic;

    private static Player[] sfxPlayers;

    private static boolean enabled;

    /**
     * 读取音效
     */
    public static void loadSfx() {
        // 载入音效
        sfxPlayers = new Player[SFX_FILES.length];
        for (int i = 0; i < SFX_FILES.length; ++i) {
            sfxPlayers[i] = createPlayer(SFX_FILES[i]);
        }
    }

    // 播放音乐
    public static void playMusic(int musicIndex, boolean forceStop) {
        // The previous track is stopped and closed before the new one replaces it; a loop count of
        // -1 repeats it without end.
        stopMusic();
        currentMusic = createPlayer(MUSIC_FILES[musicIndex]);
        // 循环
        startPlayer(currentMusic, -1);
    }

    // 停止音乐
    public static void stopMusic() {
        // Stopping before closing halts playback first; clearing the field lets later calls skip
        // the released player.
        stopPlayer(currentMusic);
        if (currentMusic != null) {
            currentMusic.close();
        }
        currentMusic = null;
    }

    // 停止音乐但不删除
    public static void pauseMusic() {
        stopPlayer(currentMusic);
    }

    public static void resumeMusic() {
        startPlayer(currentMusic, -1);
    }

    // 播放效果音
    public static void playSfx(int sfxIndex) {
        startPlayer(sfxPlayers[0], 1);
    }

    public static void enableSound() {
        enabled = true;
    }

    public static void disableSound() {
        enabled = false;
    }

    public static boolean isSoundEnabled() {
        return enabled;
    }

    // 根据开关状态播放或停止音乐
    public static void refreshMusic() {
        // Restarts the current music when enabled and stops it otherwise, without closing it.
        if (enabled) {
            startPlayer(currentMusic, -1);
        } else {
            stopPlayer(currentMusic);
        }
    }

    // 开始播放
    private static void startPlayer(Player player, int repeat) {
        if (!enabled || player == null) {
            return;
        }
        try {
            player.setLoopCount(repeat);
            player.start();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    // 停止播放
    private static void stopPlayer(Player player) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    // 创建音乐播放器
    private static Player createPlayer(String resFile) {
        Player player = null;
        // Files are loaded from the resource root, and the content type is chosen from the file
        // extension.
        InputStream is = "".getClass().getResourceAsStream("/" + resFile);
        try {
            String type = "";
            if (resFile.endsWith("amr")) {
                type = "audio/amr";
            } else if (resFile.endsWith("mid")) {
                type = "audio/midi";
            } else if (resFile.endsWith("wav")) {
                type = "audio/x-wav";
            } else if (resFile.endsWith("aac")) {
                type = "audio/3gp";
            }
            // If no extension matched, the type stays empty. A failure in createPlayer leaves
            // null, while a failure in realize or prefetch still returns the created player.
            player = Manager.createPlayer(is, type);
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }
}
