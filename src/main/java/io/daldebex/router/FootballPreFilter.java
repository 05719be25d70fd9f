/*
 * Turns identified sensor motions into compact JSON events for steps, kicks, passes and other
 * named motions. motionToJSON first rejects publish times outside a fixed window, then dispatches
 * by motion ID to shotToJSON, captureToJSON, stepToJSON or makeSimple; a null result drops the
 * event. Calls share running state: left and right step counts, total step length, and the times
 * of the last step and last kick. That state decides which foot is assigned to kicks and passes,
 * and it suppresses passes that come too soon after a step or kick. Offsets are publish time minus
 * the public mBaseTime, or 0 when faketimes is true.
 */
package io.daldebex.router;

import android.util.Log;

import com.brirera.xampionapi.BitConverter;
import com.brirera.xampionapi.Config;
import com.brirera.xampionapi.IdentifiedMotion;

import org.json.JSONObject;

public class FootballPreFilter
{
    public static final String TAG = "XRP";

    public static final int SZ_SINGLE_SHOT = 8; // sample size in bytes

    public static final int STEP_RIGHT = 17;
    public static final int STEP_LEFT = 20;

    public static final int ONE_SHOT_IDENT = 77;

    public static final int SHOT_STYLE_NONE =0;
    public static final int R_SHOT_INNER =1;
    public static final int R_SHOT_CHEST =2;
    public static final int R_SHOT_OUTER =3;

    public static final int SHOT_LR_OFFSET = 4; // left offset

    public static int SINGLE_SAMPLE_PARAM_LENGTH = 26;

    /**
     * Per-foot step counts; comparing them filters steps and picks the foot for kicks and passes.
     */
    public int step_count_left = 0;
    public int step_count_right = 0;
    public double total_length_cm = 0;

    /**
     * Base for every emitted offset; it stays 0 until a caller sets it.
     */
    public long mBaseTime = 0;

    public static final long LAST_STEP_THRESHOLD = 180000;  // 3 min without steps resets the step counts
    double offset_last = 0;
    /**
     * Publish times of the last accepted step and kick, starting at 0, so the first step always
     * falls into the reset branch of stepToJSON.
     */
    long last_step;
    long last_kick;

    public static final String TEXT_LEFT_STEP = "ls";
    public static final String TEXT_RIGHT_STEP = "rs";

    public static final double KICK_SPEED_THRESHOLD_1 = 700;
    public static double SHOT_DROP_THRESHOLD = 300;

    private Config cfg;

    /**
     * Reads three 32-bit values 4 bytes apart and keeps only the low 16 bits of each, so every
     * axis ends up in 0..65535.
     */
    public class Axint
    {
        public Axint(byte[] data, int dataOffset)
        {
            x = (BitConverter.toInt32(data, dataOffset)) & 0xFFFF;
            y = (BitConverter.toInt32(data, dataOffset + 4)) & 0xFFFF;
            z = (BitConverter.toInt32(data, dataOffset + 8)) & 0xFFFF;
        }
        public int x = 0;
        public int y = 0;
        public int z = 0;
    }

    private SensorValue ParseSensorValue(byte [] data, int start) { return new SensorValue(data, start); }
    private Axint ParseAxInt(byte [] data, int start) { return new Axint(data, start);  }

    public FootballPreFilter()
    {
        cfg = new Config();
        Reset();
    }

    /**
     * Clears the counts and total length but not last_step or last_kick, so the timing filters
     * still apply after a reset.
     */
    public void Reset()
    {
        step_count_left = 0;
        step_count_right = 0;
        total_length_cm = 0;
    }

    /**
     * PassJSON, KickJSON and StepJSON each hold one event and serialize it with short keys: m for
     * the motion text and o for the offset, plus l, t, kmh or s. serialize returns null if a put
     * throws.
     */
    public class PassJSON
    {
        public String foot = "";
        public long offset = 0;

        public JSONObject serialize()
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("m", foot);
                obj.put("o", offset);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

            return obj;
        }
    }

    public class KickJSON
    {
        public String foot = "";
        public double speed = 0;
        public int style = 0;
        public long offset = 0;

        public JSONObject serialize()
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("m", foot);
                obj.put("kmh", speed);
                obj.put("s",style); // 0 = no shotstyle given
                obj.put("o", offset);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

            return obj;
        }
    }

    public class StepJSON
    {
        public String foot = "";
        public int length_cm = 0;
        public long offset = 0;
        public double time = 0;

        public JSONObject serialize()
        {
            JSONObject obj = new JSONObject();
            try
            {
                obj.put("m", foot);
                obj.put("l", length_cm);
                obj.put("o", offset);
                obj.put("t", time);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }

            return obj;
        }
    }

    /**
     * If more than LAST_STEP_THRESHOLD ms have passed since the last step, this step only restarts
     * the counts at 1 for its foot and is dropped. Otherwise a step whose foot count falls behind
     * the other foot is dropped. Its length comes from the first parameter and is scaled by 0.1
     * when the counts are equal. A negative offset, a negative, NaN or over-1000 length drops the
     * step, while accepted steps add to total_length_cm and update last_step.
     */
    private JSONObject stepToJSON(IdentifiedMotion mot, boolean faketimes)
    {
        double len = 0; // cm
        if (mot.getPublishTimeEpocMs() - last_step > LAST_STEP_THRESHOLD)
        {
            step_count_left = 0;
            step_count_right = 0;
            if (mot.getMotionID() == STEP_RIGHT)
                step_count_right++;
            if (mot.getMotionID() == STEP_LEFT)
                step_count_left++;
            last_step = mot.getPublishTimeEpocMs();
            return null;
        }

        StepJSON result = new StepJSON();

        // e.g. left 3, right 2: a right step makes the counts equal, so its length is damped; a
        // left step instead makes left 4 and is emitted.
        if (mot.getMotionID() == STEP_RIGHT)
        {
            step_count_right++;
            if (step_count_right < step_count_left)
                return null;
            result.foot = TEXT_RIGHT_STEP;
        }
        else if (mot.getMotionID() == STEP_LEFT)
        {
            step_count_left++;
            if (step_count_right > step_count_left)
                return null;
            result.foot = TEXT_LEFT_STEP;
        }

        if (faketimes)
            result.offset = 0;
        else
            result.offset = mot.getPublishTimeEpocMs() - mBaseTime;

        // only step (!) without parameters: its length stays 0
        if( mot.getParamLength() != 0 )
        {

            if( mot.getParamType(0) == IdentifiedMotion.PARAMTYPE.STEP_LENGTH )
            {
                // Length is the unsigned 32-bit value at the start of the parameter bytes; zero
                // drops the step and logs the first four bytes.
                len = BitConverter.toUInt32(mot.getParam(),0);
                result.time = mot.getTimeLength();
                if (!(len > 0))
                {
                    DaldebexRouterPlugin.RouterLog(DaldebexRouterPlugin.LOGERR, "STEP_ERR:" + Double.toString(len) + " " + Byte.toString(mot.getParam()[0]) + "|" + Byte.toString(mot.getParam()[1]) + "|" + Byte.toString(mot.getParam()[2]) + "|" + Byte.toString(mot.getParam()[3]));
                    return null;
                }
            }
            else if( mot.getParamType(0) == IdentifiedMotion.PARAMTYPE.ACCGYRO_AVG )
            {
                Axint axint = ParseAxInt(mot.getParam(), 0);

                // Square root of the summed converted axes minus 1.2, scaled by the time length
                // and 0.19, plus 0.5; e.g. an axis sum of 2.2 and time length 10 gives 0.5 + 1 *
                // 10 * 0.19 = 2.4.
                len = 0.5 + (1.000 * Math.sqrt(cfg.convertToRealAcc(axint.x) + cfg.convertToRealAcc(axint.y) + cfg.convertToRealAcc(axint.z) - 1.2)) * mot.getTimeLength() * 0.19;



                result.time = mot.getTimeLength();
            }
        }

        // equal left and right counts: damp the length
        if (step_count_left == step_count_right)
            len *= 0.1;

        if (result.offset < 0)
            return null;

        // an axis sum below 1.2 leaves no length (NaN)
        if (len < 0.0 || Double.isNaN(len))
            return null;

        if (len > 1000)
            return null;

        total_length_cm += len;
        // The cast truncates, e.g. 87.9 cm becomes 87.
        result.length_cm = (int)len;
        last_step = mot.getPublishTimeEpocMs();
        return result.serialize();
    }

    /**
     * Accepts only a single-shot parameter of exactly SINGLE_SAMPLE_PARAM_LENGTH bytes. It
     * estimates speed from converted acceleration and gyro values, clamped to 13..56, and picks a
     * style from gyro X versus Y, shifted into the left range when left steps lead. It then drops
     * kicks with weak rotation or a gyro Y sign or acceleration Z that does not fit the foot.
     */
    private JSONObject shotToJSON(IdentifiedMotion mot, boolean faketimes)
    {
        if (mot.getParamLength() != SINGLE_SAMPLE_PARAM_LENGTH || mot.getParamType(0) != IdentifiedMotion.PARAMTYPE.SINGLE_SHOT )
            return null;

        SensorValue sample = ParseSensorValue(mot.getParam(), 0);

        KickJSON jsKick = new KickJSON();

        if (faketimes)
            jsKick.offset = 0;
        else
            jsKick.offset = mot.getPublishTimeEpocMs() - mBaseTime;


        double accX = cfg.convertToRealAcc(sample.ax);
        double accY = cfg.convertToRealAcc(sample.ay);
        double accZ = cfg.convertToRealAcc(sample.az);

        double gyroX = cfg.convertToRealGyro(sample.gx);
        double gyroY = cfg.convertToRealGyro(sample.gy);
        double gyroZ = cfg.convertToRealGyro(sample.gz);

        double cleanspeed = 0;

        double absGyroX = Math.abs(gyroX);
        double absGyroY = Math.abs(gyroY);
        double absGyroZ = Math.abs(gyroZ);

        double absAccX = Math.abs(accX);
        double absAccY = Math.abs(accY);
        double absAccZ = Math.abs(accZ);

        // A single dominant axis (above 31 while the other two stay below 10) is replaced by a
        // positive 15 before the speed formulas.
        if (absAccX > 31 && absAccY < 10 && absAccZ < 10)
            accX = 15;

        if (absAccY > 31 && absAccZ < 10 && absAccX < 10)
            accY = 15;

        if (absAccZ > 31 && absAccY < 10 && absAccX < 10)
            accZ = 15;

        // Default estimate is 2023 times the acceleration-to-rotation magnitude ratio. With all
        // gyro axes at 0 this divides by zero, but the rotation-sum test below then always
        // replaces it.
        double speedGyro = 2023 * Math.sqrt((Math.pow(accX, 2) + Math.pow(accY, 2) + Math.pow(accZ, 2)) / (Math.pow(gyroX, 2) + Math.pow(gyroY, 2) + Math.pow(gyroZ, 2)));

        // weak rotation or gyro/acc < 40: use acceleration only
        if (absGyroX + absGyroY + absGyroZ < KICK_SPEED_THRESHOLD_1 || Math.sqrt((Math.pow(gyroX, 2) + Math.pow(gyroY, 2) + Math.pow(gyroZ, 2)) / (Math.pow(accX, 2) + Math.pow(accY, 2) + Math.pow(accZ, 2))) < 40)
            speedGyro = 1.2 * Math.sqrt(Math.pow(accX, 2) + Math.pow(accY, 2) + Math.pow(accZ, 2));

        // gyro/acc > 100: use rotation only
        if (Math.sqrt((Math.pow(gyroX, 2) + Math.pow(gyroY, 2) + Math.pow(gyroZ, 2)) / (Math.pow(accX, 2) + Math.pow(accY, 2) + Math.pow(accZ, 2))) > 100)
            speedGyro = 7.5 + 0.025 * Math.sqrt(Math.pow(gyroX, 2) + Math.pow(gyroY, 2) + Math.pow(gyroZ, 2));


        // e.g. acceleration (30, 0, 0) with a rotation sum below 700 takes the acceleration-only
        // branch: 1.2 * 30 = 36, which is inside 13..56 and kept.
        if (speedGyro>56)
            cleanspeed = 56;
        else if (speedGyro<13)
            cleanspeed = 13;
        else
            cleanspeed = speedGyro;

        int kickStyle = 0;
        // Non-positive gyro X gives inner when 1.5|X| > |Y|, else chest; positive X gives outer
        // when 1.2|X| > |Y|, else chest. e.g. X = -400, Y = 500: 600 > 500, so inner (1).
        if (gyroX <= 0)
        {
            if (1.5 * absGyroX > absGyroY)
                kickStyle = R_SHOT_INNER;
            else
                kickStyle = R_SHOT_CHEST;
        }
        else
        {
            if (1.2 * absGyroX > absGyroY)
                kickStyle = R_SHOT_OUTER;
            else
                kickStyle = R_SHOT_CHEST;
        }

        // More left steps than right marks the kick as left-footed by shifting its style into
        // 5..7.
        if (step_count_right < step_count_left)
            kickStyle += SHOT_LR_OFFSET;


        // Right foot
        if (kickStyle < SHOT_LR_OFFSET)
        {

            // Check threshold:

            if( absGyroY < SHOT_DROP_THRESHOLD && absGyroX < 500 )
                return null;

            // Check direction:
            if( gyroY < 0)
                return null;

            // For both feet a kick is dropped only when gyro Y is below SHOT_DROP_THRESHOLD and
            // gyro X is also below 500; acceleration Z must be non-negative. The feet differ only
            // in the required gyro Y sign.
            if( accZ < 0 )
                return null;

            jsKick.foot = "rk";
        }
        else // Left foot
        {

            // Check threshold:
            if( absGyroY < SHOT_DROP_THRESHOLD && absGyroX < 500 )
                return null;

            // Check direction:
            if( gyroY > 0)
                return null;

            if( accZ < 0 )
                return null;

            jsKick.foot = "lk";
        }

        jsKick.speed = cleanspeed;
        jsKick.style = kickStyle;
        // Recording the kick time makes captureToJSON drop captures within 600 ms after it.
        last_kick = mot.getPublishTimeEpocMs();
        return jsKick.serialize();
    }

    /**
     * Handles every ID not dispatched elsewhere: it emits the motion name and offset and changes
     * no counts or times.
     */
    private JSONObject makeSimple(IdentifiedMotion mot, boolean faketimes)
    {
        JSONObject jsSimpleMotion = new JSONObject();

        try
        {
            jsSimpleMotion.put("m", mot.getName());
            if (faketimes)
                jsSimpleMotion.put("o", 0);
            else
                jsSimpleMotion.put("o", mot.getPublishTimeEpocMs() - mBaseTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return jsSimpleMotion;
    }

    /**
     * These IDs are treated as a pass or receive; any other ID goes on to the step check or
     * makeSimple.
     */
    public boolean idIsAnyOfCaptureIdents(int id){
        return (id == 53 ||
                id == 54 ||
                id == 67 ||
                id == 68);
    }

    public JSONObject captureToJSON(IdentifiedMotion mot, boolean faketimes)
    {
        // e.g. a capture published 200 ms after the last step is dropped; at 400 ms it passes this
        // check.
        if (last_step > (mot.getPublishTimeEpocMs() - 330) ) // three samples are 333 ms
        {
            Log.e(TAG, "Abandon receive/possession: step too recent!");
            return null;
        }

        if (last_kick > (mot.getPublishTimeEpocMs() - 600) )
        {
            return null;
        }

        PassJSON pass = new PassJSON();

        if (faketimes)
            pass.offset = 0;
        else
            pass.offset = mot.getPublishTimeEpocMs() - mBaseTime;

        // Ties go to the right foot, so equal counts, including both 0, give "rp".
        if( step_count_right >= step_count_left)
            pass.foot = "rp";
        else
            pass.foot = "lp";

        return pass.serialize();
    }

    public JSONObject motionToJSON(IdentifiedMotion mot, boolean faketimes)
    {
        // Publish times outside this fixed epoch-millisecond window are logged and dropped before
        // any state changes.
        if (mot.getPublishTimeEpocMs() > 1814021903345L || mot.getPublishTimeEpocMs() < 1514021903345L)
        {
            DaldebexRouterPlugin.RouterLog(DaldebexRouterPlugin.LOGERR, "MotionIn, time error: " + Long.toString(mot.getPublishTimeEpocMs()));
            return null;
        }

        // The shot ID is checked first, then the capture IDs, then the two step IDs; only the step
        // and shot paths update last_step and last_kick.
        if( mot.getMotionID() == ONE_SHOT_IDENT )
            return shotToJSON(mot, faketimes);

        if (idIsAnyOfCaptureIdents(mot.getMotionID()))
            return captureToJSON(mot, faketimes);

        if( mot.getMotionID() == STEP_RIGHT || mot.getMotionID() == STEP_LEFT )
            return stepToJSON(mot, faketimes);

        return makeSimple(mot, faketimes);
    }

}
