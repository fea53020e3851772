/*
 * Streams a synthesized stereo engine sound to an Android AudioTrack on its own thread, driven by
 * rpm and throttle values from a caller-supplied provider. start claims a process-wide owner slot
 * and transient audio focus, then runSession builds the track and loops: read input, render 960
 * frames, write them without blocking, until the session's stop flag is set. The Session object
 * carries the stop flag, reason and track shared by the UI thread, the focus callback and the
 * playback thread. cleanup releases focus, the session slot and ownership, and every state change
 * is posted to the listener on the main looper.
 */
package cc.pelvizo.carstudio.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** 基于加法合成的安全引擎声浪；合成模型逻辑不依赖 Android。 */
public final class SoundEngine {
    public static final int SAMPLE_RATE = 48000;
    /**
     * At 48000 Hz one block of 960 frames lasts 20 ms, which is how often the provider is polled.
     */
    public static final int FRAMES = 960;
    public static final double PEAK_LIMIT = 0.30;
    /**
     * Index order defines each control's meaning in Synthesizer, e.g. controls[5] is backfire and
     * controls[12] is shift; LABELS runs parallel to this array.
     */
    public static final String[] KEYS = {"master","low","growl","spatial","whine","backfire","pulse","burble","rough","response","rpm","brightness","shift"};
    public static final String[] LABELS = {"总音量","低频厚度","咆哮层次","立体声宽度","增压啸声","收油爆点","点火脉冲","怠速律动","粗糙度","响应速度","转速音调","高频明亮度","换挡冲击"};

    public static final Preset[] PRESETS = {
            new Preset("低沉 V8", "8 缸 · 温暖低频", 8, 0.25),
            new Preset("轻快直四", "4 缸 · 轻盈节奏", 4, 0.65),
            new Preset("顺滑 V6", "6 缸 · 均衡层次", 6, 0.40),
            new Preset("高转 V12", "12 缸 · 密集谐波", 12, 0.85)
    };

    public interface Listener { void onState(String state, String message); }
    public interface InputProvider { Input read(); }

    public static final class Parameters {
        private final double[] values = new double[KEYS.length];
        /**
         * Each slot is clamped to [0,1], and missing or non-finite entries take that index's
         * default: 1.5 becomes 1, NaN becomes the default, and a 2-element input gets defaults for
         * the other 11 slots.
         */
        public Parameters(double[] input){ double[] defaults=defaults(); for(int i=0;i<values.length;i++) values[i]=clamp(input != null && i<input.length ? input[i] : defaults[i], 0, 1, defaults[i]); }
        private static double[] defaults(){ return new double[]{.24,.55,.36,.26,.10,.06,.30,.24,.15,.50,.50,.24,.20}; }
        public static Parameters defaultsValue(){ return new Parameters(defaults()); }
        /**
         * Index 0 and any unknown index return the plain defaults.
         */
        public static Parameters forPreset(int preset){
            switch(preset){
                case 1: return new Parameters(new double[]{.22,.28,.22,.24,.16,.04,.44,.12,.14,.72,.64,.56,.18});
                case 2: return new Parameters(new double[]{.23,.43,.28,.34,.12,.04,.34,.18,.10,.62,.52,.42,.16});
                case 3: return new Parameters(new double[]{.20,.34,.42,.40,.22,.08,.65,.10,.12,.78,.75,.60,.25});
                default: return defaultsValue();
            }
        }
        public double get(int index){ return values[index]; }
        /**
         * Returns a new instance and runs the value through the constructor's clamping, so
         * existing instances stay unchanged.
         */
        public Parameters with(int index,double value){ double[] copy=values.clone(); copy[index]=value; return new Parameters(copy); }
        public Map<String,String> toMap(){ Map<String,String> result=new LinkedHashMap<>(); for(int i=0;i<KEYS.length;i++) result.put(KEYS[i],Double.toString(values[i])); return Collections.unmodifiableMap(result); }
        /**
         * Each value is parsed from String.valueOf; unparsable or absent keys keep their default,
         * and keys not in KEYS are ignored.
         */
        public static Parameters fromMap(Map<String,?> map){ double[] parsed=defaults(); if(map != null) for(int i=0;i<KEYS.length;i++){ Object value=map.get(KEYS[i]); if(value != null) try{ parsed[i]=Double.parseDouble(String.valueOf(value)); }catch(RuntimeException ignored){} } return new Parameters(parsed); }
    }

    public static final class Preset {
        public final String name, description; public final int cylinders; public final double character;
        Preset(String name,String description,int cylinders,double character){this.name=name;this.description=description;this.cylinders=cylinders;this.character=character;}
    }

    public static final class Input {
        public final double rpm, throttle; public final boolean realtime, reliable; public final long timestamp;
        public Input(double rpm,double throttle,boolean realtime,boolean reliable,long timestamp){this.rpm=rpm;this.throttle=throttle;this.realtime=realtime;this.reliable=reliable;this.timestamp=timestamp;}
        /**
         * Rpm must be finite and within 0..20000. Realtime samples must also be reliable, have a
         * positive timestamp, and be 0..1000 ms old relative to now; e.g. timestamp 5000 with now
         * 6200 is 1200 ms old and rejected.
         */
        public boolean valid(long now){ if(!finite(rpm)||rpm<0||rpm>20000) return false; if(realtime){ if(!reliable||timestamp<=0||now<timestamp||now-timestamp>1000) return false; } return true; }
        /**
         * Converts a percentage to 0..1, so 150 becomes 1 and NaN becomes 0.18.
         */
        public static double throttleFromPercent(double value){ return clamp(value/100.0,0,1,.18); }
    }

    /**
     * Keeps phases, smoothing and noise state between render calls so consecutive blocks join
     * without clicks; one instance belongs to one rendering thread.
     */
    public static final class Synthesizer {
        private final double[] controls=new double[KEYS.length]; private final double[] delay=new double[512];
        /**
         * rpm starts at 800 and cylinders at 8, so the first blocks glide from these values toward
         * the input and preset.
         */
        private int noiseState=7477963; private int delayIndex; private double rpm=800,cylinders=8,character=.25,throttle,phase,lowPhase,whinePhase,motionPhase,dc,noiseLow,amplitude,burst,shiftDip,lastThrottle,lastTargetRpm; private long samples;
        public Synthesizer(){ Parameters defaults=Parameters.defaultsValue(); for(int i=0;i<controls.length;i++) controls[i]=defaults.get(i); }
        public void render(short[] output,int frames,Parameters requestedParameters,int presetIndex,double inputRpm,double inputThrottle){
            // Output is interleaved left/right, so it needs at least 2*frames shorts.
            if(output==null||frames<0||frames>output.length/2) throw new IllegalArgumentException("PCM buffer");
            Parameters parameters=requestedParameters==null?Parameters.defaultsValue():requestedParameters;
            Preset preset=PRESETS[Math.max(0,Math.min(PRESETS.length-1,presetIndex))];
            // Non-finite rpm counts as 0, which later closes the gate; non-finite throttle counts
            // as 0.18.
            double targetRpm=clamp(inputRpm,0,10000,0), targetThrottle=clamp(inputThrottle,0,1,.18);
            // A throttle lift from above 0.4 by more than 0.18 while above 1800 rpm starts a
            // backfire burst, e.g. 0.6 to 0.3 at 3000 rpm gives backfire*0.16.
            if(lastThrottle>.4&&targetThrottle<lastThrottle-.18&&targetRpm>1800) burst=Math.max(burst,controls[5]*.16);
            // An rpm drop of more than 500 from above 1800, e.g. 4000 to 3200, starts the shift
            // volume dip.
            if(lastTargetRpm>1800&&targetRpm<lastTargetRpm-500) shiftDip=controls[12]*.25;
            lastThrottle=targetThrottle; lastTargetRpm=targetRpm;
            for(int m=0;m<frames;m++){
                // Per-sample one-pole smoothing: a coefficient of 0.00065 gives a time constant
                // near 1540 samples, about 32 ms.
                for(int i=0;i<controls.length;i++) controls[i]+=(parameters.get(i)-controls[i])*.00065;
                // Rpm never follows below 500; silence at rest comes from the gate instead. With
                // response 0.5 the rate is 0.00062, roughly 34 ms.
                double followRate=.00012+controls[9]*.001; rpm += (Math.max(500,targetRpm)-rpm)*followRate; throttle+=(targetThrottle-throttle)*.0008; cylinders+=(preset.cylinders-cylinders)*.0004; character+=(preset.character-character)*.0004;
                // Firing frequency example: 800 rpm, rpm control 0.5 (factor 1.0), 8 cylinders
                // gives 800*8/120 ≈ 53 Hz; lowPhase runs at half that rate, one octave lower.
                double firing=rpm*(.65+controls[10]*.70)*cylinders/120.0; phase=wrap(phase+2*Math.PI*firing/SAMPLE_RATE); lowPhase=wrap(lowPhase+Math.PI*firing/SAMPLE_RATE); whinePhase=wrap(whinePhase+2*Math.PI*(700+rpm*.26)/SAMPLE_RATE); motionPhase=wrap(motionPhase+2*Math.PI*(5+rpm/600.0)/SAMPLE_RATE);
                // A 32-bit xorshift generator; dividing by 2^31 maps it to about [-1,1), then a
                // low-pass with 0.08 softens it.
                noiseState^=noiseState<<13; noiseState^=noiseState>>>17; noiseState^=noiseState<<5; double white=noiseState/2147483648.0; noiseLow+=(white-noiseLow)*.08;
                double pulse=Math.sin(phase), tone=.50*pulse+(Math.sin(phase*2)*(.12+.16*controls[2])+Math.sin(phase*3)*(.05+.13*controls[11])+Math.sin(phase*4)*character*controls[11]*.07);
                // Pulse control modulates amplitude by the fundamental; the burble tremolo fades
                // linearly to nothing at 2400 rpm.
                double fire=tone+Math.sin(lowPhase)*controls[1]*.28; fire*=1-.12*controls[6]+.12*controls[6]*pulse; fire*=1+.12*controls[7]*Math.sin(motionPhase)*Math.max(0,1-rpm/2400.0);
                double sound=fire+(noiseLow*controls[8]*.12+Math.sin(whinePhase)*controls[4]*throttle*.1)+noiseLow*burst;
                // The burst halves in about 770 samples (16 ms), the shift dip in about 1730 (36
                // ms). The gate is 0 below 100 target rpm, otherwise 0.3 to 1 by throttle, and
                // ramps in over the first 3600 samples (75 ms).
                burst*=.9991; shiftDip*=.9996; double gate=targetRpm<100?0:(.30+.70*throttle)*Math.min(1,samples/3600.0); amplitude+=(gate-amplitude)*.0007; sound*=amplitude; sound=sound*controls[0]*(1-shiftDip);
                // A slow DC tracker removes offset; a 512-sample delayed copy is added to the left
                // channel and subtracted from the right to widen the image by the spatial control.
                dc+=(sound-dc)*.001; sound-=dc; double echo=delay[delayIndex]; delay[delayIndex]=sound; delayIndex=(delayIndex+1)%delay.length; double spread=.18*controls[3]; output[m*2]=encode(sound+echo*spread); output[m*2+1]=encode(sound-echo*spread); samples++;
            }
        }
        /**
         * tanh stays inside (-1,1), and 9830.1 is PEAK_LIMIT times 32767, so samples never exceed
         * about 30% of full scale; non-finite values become silence.
         */
        private static short encode(double value){ if(!finite(value)) return 0; double shaped=Math.tanh(value*1.2); return(short)Math.round(shaped*9830.1); }
        private static double wrap(double value){ return value>=2*Math.PI?value%(2*Math.PI):value; }
    }

    /**
     * owner lets only one SoundEngine in the process play at a time; parameters and preset are
     * volatile because the playback thread reads them every block.
     */
    private static final Object OWNER_LOCK=new Object(); private static SoundEngine owner; private final Handler main=new Handler(Looper.getMainLooper()); private final AudioManager manager; private final Listener listener; private volatile Parameters parameters=Parameters.defaultsValue(); private volatile int preset=0; private Session session; private boolean closed;
    public SoundEngine(Context context,Listener listener){ manager=(AudioManager)context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE); this.listener=listener; }
    public void setParameters(Parameters value){ if(value!=null) parameters=value; }
    public void setPreset(int index){ preset=Math.max(0,Math.min(PRESETS.length-1,index)); }
    /**
     * A session that is stopping still counts as busy until cleanup clears it.
     */
    public synchronized boolean isRunning(){ return session!=null&&!session.stop; }
    public synchronized boolean isBusy(){ return session!=null; }
    /**
     * Fails without starting when closed, already busy, given no provider, or when another engine
     * owns playback.
     */
    public synchronized boolean start(final InputProvider provider){
        if(closed||session!=null||provider==null)
            return false;
        synchronized(OWNER_LOCK){
            if(owner!=null){
                notifyState("stopped","另一个声浪工作区正在播放");
                return false;
            }
            owner=this;
        }

        final Session current=new Session();
        session=current;
        try{
            // A denied request or missing AudioManager throws into the catch below, which undoes
            // the ownership claim.
            if(manager==null||manager.requestAudioFocus(current.focus,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IllegalStateException("未获得音频焦点，请稍后手动重试");
            // Marks focus as held so cleanup knows to abandon it.
            current.focusHeld=true;
            // The focus listener may already have flagged this session during the request.
            if(current.stop)
                throw new IllegalStateException("音频焦点已转移");
            current.thread=new Thread(new Runnable(){
                @Override public void run(){
                    runSession(current,provider);
                }
            },"pelvizo-sound-pcm");
            notifyState("starting","正在启动音响播放");
            current.thread.start();
            return true;
        }catch(RuntimeException failure){
            // cleanup releases focus, session and ownership before the failure is reported.
            current.reason=failure.getMessage();
            cleanup(current);
            notifyState("stopped",current.reason);
            return false;
        }
    }
    /** UI 可以在主线程安全调用：这里只设置取消标志，写入在播放线程中完成。 */
    public void stop(){ Session current; synchronized(this){ current=session; } if(current!=null) stopSession(current,"已停止"); }
    /**
     * After close, start always returns false.
     */
    public void close(){ synchronized(this){ closed=true; } stop(); }

    private final class Session {
        volatile boolean stop; volatile String reason="已停止"; volatile AudioTrack track; Thread thread; boolean focusHeld;
        /**
         * Any change other than a full gain, transient losses included, ends the session; playback
         * never resumes by itself.
         */
        final AudioManager.OnAudioFocusChangeListener focus=new AudioManager.OnAudioFocusChangeListener(){ @Override public void onAudioFocusChange(int change){ if(change!=AudioManager.AUDIOFOCUS_GAIN) stopSession(Session.this,"音频焦点已转移，播放已停止"); } };
    }

    /**
     * Stale or already-stopping sessions are ignored, so repeated calls report at most once; the
     * track is muted at once while the playback thread exits its loop.
     */
    private void stopSession(Session current,String reason){
        synchronized(this){
            if(session!=current||current.stop)
                return;
            current.reason=reason;
            current.stop=true;
        }
        AudioTrack runningTrack=current.track;
        if(runningTrack!=null) try{ runningTrack.setVolume(0f); }catch(RuntimeException ignored){}
        notifyState("stopping",reason);
    }

    /**
     * Runs on the playback thread; the finally block always releases the track, cleans up and
     * reports the final reason.
     */
    private void runSession(Session current,InputProvider provider){
        AudioTrack createdTrack=null;
        try{
            if(current.stop)
                return;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            int minimum=AudioTrack.getMinBufferSize(SAMPLE_RATE,AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
            if(minimum<=0)
                throw new IllegalStateException("设备不支持 48kHz 立体声播放");
            // The buffer is at least 960*6*2 = 11520 bytes, which is three 3840-byte stereo
            // blocks, or 60 ms.
            AudioTrack.Builder builder=new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(Math.max(minimum,FRAMES*6*2));
            createdTrack=builder.build();
            // Published before play so stopSession can mute it from another thread.
            current.track=createdTrack;
            if(createdTrack.getState()!=AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("音频输出初始化失败");
            // A stop may have arrived while the track was being built.
            if(current.stop)
                return;
            createdTrack.play();
            if(!current.stop)
                notifyState("playing","播放中");
            Synthesizer synthesizer=new Synthesizer();
            short[] block=new short[FRAMES*2];
            AudioTrack runningTrack=createdTrack;
            while(!current.stop){
                Input input=provider.read();
                if(input==null||!input.valid(SystemClock.elapsedRealtime())){
                    current.reason="真实转速缺失或已过期，播放已停止；可改用手动试听";
                    break;
                }
                // Parameter and preset changes take effect at the next block and are then smoothed
                // inside the synthesizer.
                synthesizer.render(block,FRAMES,parameters,preset,input.rpm,input.throttle);
                int offset=0;
                // Non-blocking writes let the stop flag be checked between attempts; a zero write
                // sleeps 3 ms and retries, and a negative error code ends playback.
                while(offset<block.length&&!current.stop){
                    int written=runningTrack.write(block,offset,block.length-offset,AudioTrack.WRITE_NON_BLOCKING);
                    if(written<0)
                        throw new IllegalStateException("音频输出中断（"+written+"）");
                    if(written==0)
                        Thread.sleep(3);
                    else
                        offset+=written;
                }
            }
        }catch(InterruptedException stopSignal){
            current.reason="播放已停止";
        }catch(Throwable failure){
            current.reason="播放停止："+(failure.getMessage()==null?failure.getClass().getSimpleName():failure.getMessage());
        }finally{
            // Setting stop first makes isRunning false and makes later stopSession calls no-ops.
            current.stop=true;
            AudioTrack runningTrack=createdTrack;
            if(runningTrack!=null){
                // Release sits in its own try so it still runs when any earlier teardown step
                // throws.
                try{ runningTrack.setVolume(0f); runningTrack.pause(); runningTrack.flush(); runningTrack.stop(); }catch(RuntimeException ignored){}
                try{ runningTrack.release(); }catch(RuntimeException ignored){}
            }
            cleanup(current);
            notifyState("stopped",current.reason);
        }
    }
    /**
     * Shared by start failures and session ends; it clears the slot and ownership only while they
     * still belong to this session and engine.
     */
    private synchronized void cleanup(Session current){ if(current.focusHeld&&manager!=null){ try{ manager.abandonAudioFocus(current.focus); }catch(RuntimeException ignored){} current.focusHeld=false; } if(session==current) session=null; synchronized(OWNER_LOCK){ if(owner==this) owner=null; } }
    /**
     * Callbacks run later on the main thread, in the order they were posted.
     */
    private void notifyState(final String state,final String message){ if(listener!=null) main.post(new Runnable(){ @Override public void run(){ listener.onState(state,message); } }); }
    private static boolean finite(double value){ return !Double.isNaN(value)&&!Double.isInfinite(value); }
    private static double clamp(double value,double minimum,double maximum,double fallback){ return finite(value)?Math.max(minimum,Math.min(maximum,value)):fallback; }
}
