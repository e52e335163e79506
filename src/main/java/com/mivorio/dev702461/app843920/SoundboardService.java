/*
 * Plays short sounds on top of AudioService. It asks for transient audio focus that lets other
 * audio duck. It restarts a sound that is already playing instead of ignoring a second play. It
 * shows a "playing" notification once the player is prepared. onStartCommand turns each action
 * string into a call to the matching AudioService method. The track and lifecycle hooks are
 * deliberately empty.
 */
package com.mivorio.dev702461.app843920;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built lazily and then reused, so abandonFocus passes focusManager the same request object
     * that requestFocus passed.
     */
    protected AudioFocusRequest focusRequest;

    public SoundboardService()
    {
        this.focusRequest = null;
    }

    @Override
    final void play(final Intent intent)
    {
        // restart the current sound from the beginning if it is already playing
        if (this.state == AudioService.PlayerState.Playing && this.playback != null && this.playback.supports(PlayerCommands.Command.SEEK_TO))
        {
            this.playback.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onTrackChanged(final String trackName, final long duration)
    {
    }

    @Override
    final int getPrimaryId()
    {
        return 1;
    }

    @Override
    final int getSecondaryId()
    {
        return 2;
    }

    @Override
    protected final void onTrackSelected(final String uri)
    {
    }

    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev702461.app843920.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev702461.app843920.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev702461.app843920.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev702461.app843920.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev702461.app843920.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        if (this.focusRequest == null)
        {
            // Asks for brief focus during which other apps may keep playing at lower volume. It
            // accepts a delayed grant, and setWillPauseWhenDucked makes the system notify the
            // listener rather than duck this app itself.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(this.getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusManager).build();
        }
        return this.focusRequest;
    }

    @Override
    final void abandonFocus()
    {
        // From API 26 the request object is used; older versions call focusManager's request and
        // abandon methods without it. The state changes only when focusManager reports success.
        if (Build.VERSION.SDK_INT >= 26)
        {
            if (this.focusState == AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.abandon(this.buildFocusRequest()))
            {
                this.focusState = AudioService.FocusState.NONE;
            }
        }
        else if (this.focusState == AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.abandon())
        {
            this.focusState = AudioService.FocusState.NONE;
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return new ServiceBinder(this);
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer)
    {
        this.setState(AudioService.PlayerState.Playing);
        // Shows the track name followed by the localized playing label in parentheses, e.g. "Bell
        // (Playing)".
        this.updateNotification(this.getTrackName() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.showNotification();
    }

    /**
     * A null intent or an unknown action is ignored. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev702461.app843920.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev702461.app843920.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    protected final void onAudioStarted()
    {
    }

    @Override
    protected final void onAudioPaused()
    {
    }

    @Override
    protected final void onAudioStopped()
    {
    }

    @Override
    protected final void onAudioReset()
    {
    }

    @Override
    final void requestFocus()
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            // Skips the request while focus is already held, so repeated plays do not request
            // focus twice.
            if (this.focusState != AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.request(this.buildFocusRequest()))
            {
                this.focusState = AudioService.FocusState.FOCUSED;
            }
        }
        else if (this.focusState != AudioService.FocusState.FOCUSED && this.focusManager != null && this.focusManager.request(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
        {
            this.focusState = AudioService.FocusState.FOCUSED;
        }
    }


}
