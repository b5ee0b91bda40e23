/*
 * Models three pool programs, each with eight time windows, and converts them to and from two JSON
 * layouts. The local layout nests a "windows" array per program and carries runtime state. The web
 * layout uses parallel start-time, duration and day-mask arrays plus a characteristics sub-object,
 * tagged with a 1-based index. PoolProgramming runs each operation over its programs by position,
 * and each PoolProgram runs it over its windows. Configuration (copyFieldsTo, isDifferent) and
 * runtime status (copyStatusTo, resetStatus) are handled by separate methods, so copying one never
 * touches the other.
 */
package fr.welmevio.connectedpool.data_model.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import fr.welmevio.connectedpool.data_model.Utilitaires;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoolProgramming
{
	/**
	 * Key under which jsonEncode writes and jsonDecode reads the program array; the web layout
	 * uses the same key string.
	 */
	public static final String JSON_CTES_PROGRAMS = "programs";
	
	/**
	 * Holds three entries, set by the constructor. Copy and compare methods index the other
	 * instance's array by this array's length, so both instances must have at least as many
	 * programs.
	 */
	public PoolProgram[] mPrograms;
	
	public PoolProgramming()
	{
		// The index passed to each program decides its isPump default in doReset, where only index
		// 0 becomes the pump.
		this.mPrograms = new PoolProgram[3];
		for(int i=0; i < this.mPrograms.length; i++)
		{
			this.mPrograms[i] = new PoolProgram(i);
		}
		
		resetAll();
	}
	
	public void resetAll()
	{
		for(PoolProgram p : this.mPrograms)
		{
			p.doReset();
		}
	}
	
	/**
	 * Returns false at the first program that is not reset. A program counts as reset from
	 * durations, the temperature flag and windows only, so a name, state or mode left set does not
	 * change the result.
	 */
	public boolean isReset()
	{
		boolean res = false;
		for(PoolProgram p : this.mPrograms)
		{
			res = p.isReset();
			if(!res)
				return false;
		}
		return true;
	}
	
	/**
	 * Copies configuration only: name, isPump, filtering and manual durations, the temperature
	 * flag and windows. State, remainingDuration, mode, id and timestamps stay as they are in dst.
	 */
	public void copyFieldsTo(PoolProgramming dst)
	{
		for(int i=0; i < this.mPrograms.length; i++)
		{
			this.mPrograms[i].copyFieldsTo(dst.mPrograms[i]);
		}
	}
	
	/**
	 * Counterpart of copyFieldsTo that moves only the runtime fields, so a status refresh does not
	 * overwrite edited configuration.
	 */
	public void copyStatusTo(PoolProgramming dst)
	{
		for(int i=0; i < this.mPrograms.length; i++)
		{
			dst.mPrograms[i].state = this.mPrograms[i].state;
			dst.mPrograms[i].remainingDuration = this.mPrograms[i].remainingDuration;
		}
	}
	
	/**
	 * Compares the same configuration fields that copyFieldsTo copies; differences in state or
	 * remainingDuration alone return false.
	 */
	public boolean isDifferent(PoolProgramming prg)
	{
		for(int i=0; i < this.mPrograms.length; i++)
		{
			if(this.mPrograms[i].isDifferent(prg.mPrograms[i]))
				return true;
		}
		return false;
	}

    /**
     * PoolProgram.isProgrammingDifferent checks the same fields as PoolProgram.isDifferent, so
     * this returns the same result as isDifferent.
     */
    public boolean isProgrammingDifferent(PoolProgramming prg)
    {
        for(int i=0; i < this.mPrograms.length; i++)
        {
            if(this.mPrograms[i].isProgrammingDifferent(prg.mPrograms[i]))
                return true;
        }
        return false;
    }
	
	/**
	 * Produces one object per program in array order; jsonDecode relies on that position. A
	 * JSONException is rethrown unchecked, so the caller sees the failure.
	 */
	public void jsonEncode(JSONObject dst)
	{
		try
		{
			JSONArray arr = new JSONArray();
			for(int i=0; i < this.mPrograms.length; i++)
			{
				JSONObject jsonPrg = new JSONObject();
				this.mPrograms[i].jsonEncode(jsonPrg);
				arr.put(jsonPrg);
			}
			dst.put(JSON_CTES_PROGRAMS, arr);
		}
		catch(JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	
	
    // Web
	public static final String JSON_CTES_WEB_PROGRAMS = "programs";
	public static final String JSON_CTES_WEB_INDEX 	= "index";
    /**
     * Each program object gets a 1-based "index" after its own fields so that jsonIJCDecode can
     * route entries to slots regardless of array order. A JSONException is only printed, which can
     * leave dst without the programs key.
     */
    public void jsonIJCEncode(JSONObject dst)
    {
        try
        {
            JSONArray arr = new JSONArray();
            for(int i=0; i < this.mPrograms.length; i++)
            {
                JSONObject jsonPrg = new JSONObject();
                this.mPrograms[i].jsonIJCEncode(jsonPrg);
                jsonPrg.put(JSON_CTES_WEB_INDEX, i+1);
                arr.put(jsonPrg);
            }
            dst.put(JSON_CTES_WEB_PROGRAMS, arr);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
	
	/**
	 * Decodes at most min(array length, 3) entries by position. A missing "programs" key leaves
	 * every program unchanged. A JSONException inside the loop stops it silently, leaving earlier
	 * programs decoded.
	 */
	public void jsonDecode(JSONObject src)
	{
		try
		{
			JSONArray arr = src.getJSONArray(JSON_CTES_PROGRAMS);
			for(int i=0; i < arr.length() && i < this.mPrograms.length; i++)
			{
				JSONObject jsonPrg = arr.getJSONObject(i);
				this.mPrograms[i].jsonDecode(jsonPrg);
			}
		}
		catch(JSONException e) {}
	}
    public void jsonIJCDecode(JSONObject src)
    {
        try
        {
            JSONArray arr = src.getJSONArray(JSON_CTES_WEB_PROGRAMS);
            for(int i=0; i < arr.length() && i < this.mPrograms.length; i++)
            {
                JSONObject jsonPrg = arr.getJSONObject(i);
                // A missing index defaults to 1, which is slot 0. Example: index 3 goes to slot 2,
                // while 0 or 4 fall outside the 0–2 check and are skipped. Two entries with the
                // same index both write the same slot, and the later one wins.
                int index = jsonPrg.optInt(JSON_CTES_WEB_INDEX, 1);
                index--;
                if((index >= 0) && (index < 3))
                {
                    this.mPrograms[index].jsonIJCDecode(jsonPrg);
                }
            }
        }
        catch(JSONException e) {}
    }

	/**
	 * Clears only the runtime fields and keeps all configuration.
	 */
	public void resetStatus()
	{
		for(PoolProgram p : this.mPrograms)
		{
			p.state = PoolProgram.PoolProgramState.inactive;
			p.remainingDuration = 0;
		}
	}
	
	public static class PoolProgram
	{
		public enum PoolProgramState
		{
			/**
			 * The numbers are what jsonEncode writes under "state". fromIntValue maps an unknown
			 * code to inactive; for example, 7 becomes inactive.
			 */
			inactive(0), manual(1), active(2), boost(3);
			private int intValue;
			PoolProgramState(int id)
			{
				this.intValue = id;
			}
			public static PoolProgramState fromIntValue(int id)
			{
				for(PoolProgramState e: values())
				{
					if(e.intValue == id)
						return e;
				}
				return inactive; // default
			}
		}
		
		public enum PoolProgramMode
		{
			/**
			 * Written under "mode" as these numbers. An unknown code decodes to continuous.
			 */
			continuous(0), pulse(1);
			private int intValue;
			PoolProgramMode(int id)
			{
				this.intValue = id;
			}
			public static PoolProgramMode fromIntValue(int id)
			{
				for(PoolProgramMode e: values())
				{
					if(e.intValue == id)
						return e;
				}
				return continuous; // default
			}
		}
		
		/**
		 * Window count per program. The web arrays are written with this many entries, and
		 * jsonIJCDecode expects that many.
		 */
		public static final int MAX_WINDOWS = 8;
		
		private static final String JSON_CTES_NAME 					= "name";
		private static final String JSON_CTES_WINDOWS 				= "windows";
		private static final String JSON_CTES_MANUAL_DURATION 		= "manualDuration";
		private static final String JSON_CTES_STATE 				= "state";
		private static final String JSON_CTES_REMAINING_DURATION 	= "remainingDuration";
		private static final String JSON_CTES_IS_PUMP 				= "isPump";
		private static final String JSON_CTES_FILTERING_DURATION 	= "filteringDuration";
		private static final String JSON_CTES_USES_TEMPERATURE 		= "usesTemperature";
		private static final String JSON_CTES_MODE 					= "mode";
		/**
		 * The same key is read by both decoders, so this timestamp passes through either layout
		 * unchanged.
		 */
		private static final String JSON_CTES_UPDATED_AT 			= "realyUpdatedAt";
		private static final String JSON_CTES_SENT_AT 				= "sentAt";

		// Web
		private static final String JSON_CTES_WEB_NAME 					= "name";
		private static final String JSON_CTES_WEB_ID 					= "id";
		private static final String JSON_CTES_WEB_MANUAL_DURATION 		= "manualDuration";
		private static final String JSON_CTES_WEB_STATE 				= "state";
		private static final String JSON_CTES_WEB_REMAINING_DURATION 	= "remainingDuration";
		private static final String JSON_CTES_WEB_IS_PUMP 				= "isPump";
		private static final String JSON_CTES_WEB_MODE 					= "mode";
		/**
		 * jsonIJCEncode writes 4 here for the pump program and 2 for the others.
		 */
		private static final String JSON_CTES_WEB_TYPE					= "programType";
		private static final String JSON_CTES_WEB_CHARAC				= "programCharacteristics";
		private static final String JSON_CTES_WEB_AUTO_TEMPERATURE		= "automaticWithTemperature";
		private static final String JSON_CTES_WEB_AUTO_TEMPERATURE_DURATION_OFFSET = "automaticWithTemperatureDurationOffset";
		
		private static final String JSON_CTES_WEB_DS					= "stationsDuration";
		private static final String JSON_CTES_WEB_ST					= "startTimes";
		private static final String JSON_CTES_WEB_STC					= "startTimesCycles";
		
		/**
		 * Only set from the "id" key by either decoder. doReset leaves it alone, and copyFieldsTo
		 * does not copy it.
		 */
		public String mId;
        /**
         * Position 0–2 in the parent array. doReset uses it to choose isPump; any other value
         * keeps the current isPump.
         */
        public int index;
		public String mName;
		public PoolWindow[] mWindows;
		public int manualDuration = 0;
		public PoolProgramState state = PoolProgramState.inactive;
		public int remainingDuration = 00;
		public boolean isPump = false;
		public int filteringDuration = 0;
		public boolean usesTemperature = false;
		public PoolProgramMode mode = PoolProgramMode.continuous;
		/**
		 * Opaque strings carried through JSON. They are not reset, copied or compared.
		 */
		public String updatedAt;
		public String sentAt;
		
		public PoolProgram(int index)
		{
			this.index = index;
			this.mWindows = new PoolWindow[MAX_WINDOWS];
			for(int i=0; i < this.mWindows.length; i++)
			{
				this.mWindows[i] = new PoolWindow();
			}

			doReset();
		}
		
		/**
		 * Restores configuration and status defaults but keeps mId, updatedAt and sentAt.
		 */
		public void doReset()
		{
			switch(this.index)
			{
			case 0: this.isPump = true; break;
			case 1: this.isPump = false; break;
			case 2: this.isPump = false; break;
			}
			
			for(PoolWindow w : this.mWindows)
			{
				w.doReset();
			}
			
			this.mName = "";
			this.manualDuration = 0;
			this.state = PoolProgramState.inactive;
			this.remainingDuration = 0;
			
			this.filteringDuration = 0;
			this.mode = PoolProgramMode.continuous;
			this.usesTemperature = false;
		}
		
		/**
		 * Sorts first, which reorders mWindows in place, so that set windows come first. It then
		 * counts until the first reset window or the first one with mFrom == -1. Example: starts
		 * at 600, unset, 300 sort to 300, 600, unset, giving 2.
		 */
		public int getNumberOfSettedWindows()
		{
			this.sortWindows();

			int res = 0;
			for(int i=0; i < this.mWindows.length; i++)
			{
				if(this.mWindows[i].isReset())
					return res;
				if(this.mWindows[i].mFrom == -1)
					return res;
				res++;
			}
			return res;
		}
		
		/**
		 * Windows go through setTime and setDays. An out-of-range time arrives in dst as -1/-1,
		 * and a day mask above 127 leaves dst's previous mask.
		 */
		public void copyFieldsTo(PoolProgram dst)
		{
			dst.mName = this.mName;
			dst.isPump = this.isPump;
			dst.filteringDuration = this.filteringDuration;
			dst.usesTemperature = this.usesTemperature;
			dst.manualDuration = this.manualDuration;
			for(int i=0; i < this.mWindows.length; i++)
			{
				this.mWindows[i].copyFieldsTo(dst.mWindows[i]);
			}
		}
		
		/**
		 * Returns at the first differing field. prg.mName must be non-null because equals is
		 * called on it.
		 */
		public boolean isDifferent(PoolProgram prg)
		{
			if(!(prg.mName.equals(this.mName))) return true;
			if(prg.isPump != this.isPump) return true;
			if(prg.filteringDuration != this.filteringDuration) return true;
			if(prg.usesTemperature != this.usesTemperature) return true;
			if(prg.manualDuration != this.manualDuration) return true;
			for(int i=0; i < this.mWindows.length; i++)
			{
				if(this.mWindows[i].isDifferent(prg.mWindows[i]))
					return true;
			}
			
			return false;
		}

        public boolean isProgrammingDifferent(PoolProgram prg)
        {
            if(!(prg.mName.equals(this.mName))) return true;
            if(prg.isPump != this.isPump) return true;
            if(prg.filteringDuration != this.filteringDuration) return true;
            if(prg.usesTemperature != this.usesTemperature) return true;
            if(prg.manualDuration != this.manualDuration) return true;
            for(int i=0; i < this.mWindows.length; i++)
            {
                if(this.mWindows[i].isDifferent(prg.mWindows[i]))
                    return true;
            }

            return false;
        }
		
		/**
		 * Ignores name, isPump, state, remainingDuration and mode; only durations, the temperature
		 * flag and every window must be at defaults.
		 */
		public boolean isReset()
		{
			boolean res = false;
			
			if(this.filteringDuration != 0) return false;
			if(this.usesTemperature) return false;
			if(this.manualDuration != 0) return false;
			
			for(PoolWindow w : this.mWindows)
			{
				res = w.isReset();
				if(!res)
					return false;
			}
			
			return true;
		}
		
		/**
		 * Windows with both times at -1 sort after all others. The rest sort by mFrom ascending,
		 * and Collections.sort is stable, so equal starts keep their order. A window with only one
		 * time at -1 counts as set, so mFrom -1 puts it first.
		 */
		public void sortWindows()
		{
			ArrayList<PoolWindow> arr = new ArrayList<>();
			for(int i=0; i < this.mWindows.length; i++)
				arr.add(this.mWindows[i]);
			
			Collections.sort(arr, new Comparator<Object>()
			{
				@Override
				public int compare(Object w1, Object w2)
				{
					// One-element arrays act as out-parameters for getTime.
					int from1[] = new int[1];
					int to1[] = new int[1];
					int from2[] = new int[1];
					int to2[] = new int[1];
					
					((PoolWindow) w1).getTime(from1, to1);
					((PoolWindow) w2).getTime(from2, to2);
					
					int res =  0;
					// When both windows are fully unset, res stays 0 and their relative order is
					// kept.
					if((from1[0] != -1) || (to1[0] != -1) || (from2[0] != -1) || (to2[0] != -1)) // at least one
					{
						if((from1[0] == -1) && (to1[0] == -1)) // first is not set
							res = +1;
						else if((from2[0] == -1) && (to2[0] == -1)) // second is not set
							res = -1;
						else
						{
							if(from1[0] < from2[0])
								res = -1;
							else if(from1[0] == from2[0])
								res = 0;
							else
								res = +1;
						}
					}					
					return res;
				}
			});
			
			// Writes the sorted window objects back into the same array. Each slot now refers to a
			// moved object, not a copy.
			for(int i=0; i < this.mWindows.length; i++)
				this.mWindows[i] = arr.get(i);
		}
		
		
		/**
		 * Unlike the web layout, this writes runtime state, remainingDuration, isPump and mode, so
		 * a decode restores them. org.json's put with a null value removes the key, so a null mId,
		 * updatedAt or sentAt is simply absent.
		 */
		public void jsonEncode(JSONObject dst)
		{
			try 
			{
				dst.put(JSON_CTES_NAME, this.mName);
				JSONArray arr = new JSONArray();
				for(int i=0; i < this.mWindows.length; i++)
				{
					JSONObject jsonWin = new JSONObject();
					this.mWindows[i].jsonEncode(jsonWin);
					arr.put(jsonWin);
				}
				dst.put(JSON_CTES_WINDOWS, arr);
				dst.put(JSON_CTES_MANUAL_DURATION, this.manualDuration);
				dst.put(JSON_CTES_STATE, this.state.intValue);
				dst.put(JSON_CTES_REMAINING_DURATION, this.remainingDuration);
				dst.put(JSON_CTES_IS_PUMP, this.isPump);
				dst.put(JSON_CTES_FILTERING_DURATION, this.filteringDuration);
				dst.put(JSON_CTES_USES_TEMPERATURE, this.usesTemperature);
				dst.put(JSON_CTES_MODE, this.mode.intValue);
				dst.put(JSON_CTES_WEB_ID, this.mId);
				dst.put(JSON_CTES_UPDATED_AT, this.updatedAt);
				dst.put(JSON_CTES_SENT_AT, this.sentAt);
			}
			catch(JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
		
        public void jsonIJCEncode(JSONObject dst)
        {
            try
            {
                dst.put(JSON_CTES_WEB_NAME, this.mName);

                // Windows are different between app & web : array for duration & time, and subobject...
                int fromT[] = new int[1];
                int toT[] = new int[1];

                JSONArray arrST = new JSONArray();
                JSONArray arrDS = new JSONArray();
                JSONArray arrSTC = new JSONArray();
                for(int i=0; i < this.mWindows.length; i++)
                {
                    this.mWindows[i].getTime(fromT, toT);
                    // A half-set window is sent as fully unset, so the receiver never sees a lone
                    // -1.
                    if((fromT[0] == -1) || (toT[0] == -1))
                    {
                        fromT[0] = -1;
                        toT[0] = -1;
                    }
                    // Parallel arrays share position i: startTimes gets mFrom, stationsDuration
                    // gets the window's mTo value, and startTimesCycles gets the day mask.
                    arrST.put(fromT[0]);
                    arrDS.put(toT[0]);
                    arrSTC.put(this.mWindows[i].getDays());
                }
                dst.put(JSON_CTES_WEB_ST, arrST);
                dst.put(JSON_CTES_WEB_DS, arrDS);
                dst.put(JSON_CTES_WEB_STC, arrSTC);



                JSONObject charac = new JSONObject();

                // The pump sends type 4 with the temperature flag and filteringDuration under the
                // duration-offset key. Other programs send type 2 with only manualDuration. isPump
                // itself is not written in this layout.
                if(this.isPump)
                {
                    charac.put(JSON_CTES_WEB_TYPE, 4);
                    charac.put(JSON_CTES_WEB_AUTO_TEMPERATURE, this.usesTemperature);
                    charac.put(JSON_CTES_WEB_AUTO_TEMPERATURE_DURATION_OFFSET, this.filteringDuration);
                    charac.put(JSON_CTES_WEB_MANUAL_DURATION, this.manualDuration);
                }
                else
                {
                    charac.put(JSON_CTES_WEB_TYPE, 2);
                    charac.put(JSON_CTES_WEB_MANUAL_DURATION, this.manualDuration);
                }

                dst.put(JSON_CTES_WEB_CHARAC, charac);
                // A JSONException here is swallowed, leaving dst with whatever keys were already
                // put.
                dst.put(JSON_CTES_WEB_ID, this.mId);
            }
            catch(JSONException e)
            {
            }
        }
		
		public void jsonDecode(JSONObject src)
		{
			try 
			{
				this.mName = src.getString(JSON_CTES_NAME);
			} 
			catch (JSONException e) {}
			
			try 
			{
				JSONArray arr = src.getJSONArray(JSON_CTES_WINDOWS);
				for(int i=0; i < this.mWindows.length; i++)
				{
					JSONObject jsonWin = (JSONObject) arr.get(i);
					this.mWindows[i].jsonDecode(jsonWin);
				}
			} 
			catch (JSONException e) {}
			this.manualDuration = src.optInt(JSON_CTES_MANUAL_DURATION, 0);
			this.state = PoolProgramState.fromIntValue(src.optInt(JSON_CTES_STATE, 0));
			this.remainingDuration = src.optInt(JSON_CTES_REMAINING_DURATION, 0);
			this.isPump = src.optBoolean(JSON_CTES_IS_PUMP, false);
			this.filteringDuration = src.optInt(JSON_CTES_FILTERING_DURATION, 0);
			this.usesTemperature = src.optBoolean(JSON_CTES_USES_TEMPERATURE, false);
			this.mode = PoolProgramMode.fromIntValue(src.optInt(JSON_CTES_MODE, 0));
			try 
			{
				this.mId = src.getString(JSON_CTES_WEB_ID);
			} 
			catch (JSONException e) {}
			try 
			{
				this.updatedAt = src.getString(JSON_CTES_UPDATED_AT);
			} 
			catch (JSONException e) {}
			try 
			{
				this.sentAt = src.getString(JSON_CTES_SENT_AT);
			} 
			catch (JSONException e) {}
		}
		
        /**
         * Each field group is read in its own try, so a missing group leaves those fields
         * unchanged without blocking the others. isPump, state, remainingDuration and mode are not
         * read from this layout.
         */
        public void jsonIJCDecode(JSONObject src)
        {
            try
            {
                this.mName = src.getString(JSON_CTES_WEB_NAME);
            }
            catch (JSONException e) {}

            try
            {
                // Windows are different between app & web : array for duration & time, and subobject...
                JSONArray arrST = src.getJSONArray(JSON_CTES_WEB_ST);
                JSONArray arrDS = src.getJSONArray(JSON_CTES_WEB_DS);
                JSONArray arrSTC = src.getJSONArray(JSON_CTES_WEB_STC);
                // If an array is shorter than MAX_WINDOWS, getInt throws at the first missing
                // position. Windows before it are already updated, and later ones keep their old
                // values.
                for(int i=0; i < this.mWindows.length; i++)
                {
                    int fromT = arrST.getInt(i);
                    int durationT = arrDS.getInt(i);

                    // Both times become -1 if either is -1. setTime also turns out-of-range values
                    // into -1/-1; for example, a start of 1500 leaves the window unset.
                    if((fromT == -1) || (durationT == -1))
                    {
                        fromT = -1;
                        durationT = -1;
                    }
                    this.mWindows[i].setTime(fromT, durationT);

                    // setDays ignores values above 127, so an oversized mask keeps the previous
                    // days.
                    int days = arrSTC.getInt(i);
                    this.mWindows[i].setDays(days);


                }
            }
            catch (JSONException e) {}

            try
            {
                JSONObject charac = src.getJSONObject(JSON_CTES_WEB_CHARAC);
                // A missing key yields false, and missing durations yield 0, so a non-pump entry
                // clears the temperature fields.
                this.usesTemperature = charac.optBoolean(JSON_CTES_WEB_AUTO_TEMPERATURE);
                this.filteringDuration = charac.optInt(JSON_CTES_WEB_AUTO_TEMPERATURE_DURATION_OFFSET, 0);
                this.manualDuration = charac.optInt(JSON_CTES_WEB_MANUAL_DURATION, 0);
            }
            catch (JSONException e) {}


            try
            {
                this.mId = src.getString(JSON_CTES_WEB_ID);
            }
            catch (JSONException e) {}
            try
            {
                this.updatedAt = src.getString(JSON_CTES_UPDATED_AT);
            }
            catch (JSONException e) {}
            try
            {
                this.sentAt = src.getString(JSON_CTES_SENT_AT);
            }
            catch (JSONException e) {}
        }
		
		/**
		 * A daily time window in minutes since midnight plus a day-of-week bitmask. -1/-1 with
		 * mask 0 means unset.
		 */
		public static class PoolWindow implements Parcelable
		{
			public int mFrom;
			public int mTo;      // From & UpTo: minutes since midnight (ex: 9h15 = 9x60+15)
			/**
			 * Bit 0 is Monday through bit 6 for Sunday, as decoded in getDaysStringRepresentation.
			 */
			public int mDays;
			
			/**
			 * All seven day bits set (0b1111111).
			 */
			public static final int ALL_DAYS = 127;
			
			private static final String JSON_CTES_FROMTIME 		= "FromTime";
			private static final String JSON_CTES_UPTOTIME 		= "UptoTime";
			private static final String JSON_CTES_RUNNINGDAYS 	= "RunningDays";

			public PoolWindow()
			{
				doReset();
			}
			
			public void doReset()
			{
				this.mFrom = -1;
				this.mTo = -1;
				this.mDays = 0; // No days running
			}
			
			public boolean isReset()
			{
				if((this.mFrom != -1) || (this.mTo != -1))
					return false;
				if(this.mDays != 0)
					return false;
				return true;
			}
			
			/**
			 * Both times must lie in 0..1439, or both become -1. Example: (540, 600) is kept,
			 * while (540, 1440) becomes -1/-1. Keeping the pair consistent is what lets callers
			 * test either field for unset.
			 */
			public void setTime(int from, int to)
			{
				if((from < 0) || (from >= (24*60)) || (to < 0) || (to >= (24*60)))
				{
					this.mFrom = -1;
					this.mTo = -1;
				}
				else
				{
					this.mFrom = from;
					this.mTo = to;
				}
			}
			
			/**
			 * Writes into element 0 of each caller-supplied array.
			 */
			public void getTime(int from[], int to[])
			{
				from[0] = this.mFrom;
				to[0] = this.mTo;
			}
			
			/**
			 * In 12-hour mode, hour 0 shows as 12 AM and 12 stays 12 PM; 13–23 subtract 12.
			 * Example: mFrom 555 gives 09:15 AM, and mTo 810 gives 01:30 PM.
			 */
			public String getTimeStringRepresentation(Context context)
			{
				boolean is24HourFormat = DateFormat.is24HourFormat(context);
				
				int fromH = this.mFrom / 60;
				int fromM = this.mFrom % 60;
				int UptoH = this.mTo / 60;
				int UptoM = this.mTo % 60;
								
                if(is24HourFormat)
                {
                    return String.format("%02d:%02d / %02d:%02d", fromH, fromM, UptoH, UptoM);
                }

                // AM/PM
                String res = "";

                if(fromH < 12)
                    res = String.format("%02d:%02d AM", (fromH==0) ? 12 : fromH, fromM);
                else
                    res = String.format("%02d:%02d PM", (fromH > 12) ? fromH-12 : fromH, fromM);

                if(UptoH < 12)
                    res += String.format(" / %02d:%02d AM", (UptoH==0) ? 12 : UptoH, UptoM);
                else
                    res += String.format(" / %02d:%02d PM", (UptoH > 12) ? UptoH-12 : UptoH, UptoM);

                return res;
			}
			
			public String getDaysStringRepresentation(Context context)
			{
				String res = "";
				
		        Calendar c = Calendar.getInstance();

		        for(int i=0; i < 7; i++)
		        {
		        	// Maps loop position i to a bit, offset from the locale's first day. With
		        	// Calendar.MONDAY (2) first, i=0 gives bit 0. With SUNDAY (1) first, i=0 gives
		        	// -1, wrapped to bit 6. Names therefore appear in locale week order.
		        	int dayOfWeek = (c.getFirstDayOfWeek() - 2 + i) % 7;
		        	if(dayOfWeek < 0)
		        		dayOfWeek += 7;
		        	if(((1 << (dayOfWeek)) & this.mDays) != 0)
		        	{
		        		if(res.isEmpty() == false)
		        			res += " ";
		        		// Moves the calendar to the matching weekday so that the "c" pattern
		        		// formats that day's name.
		        		c.set(Calendar.DAY_OF_WEEK, ((c.getFirstDayOfWeek() + i) % 7));
		        		res += Utilitaires.getSentenceCasedText(DateFormat.format("c", c.getTime()).toString());
		        	}
		        }
		        
				
				return res;
			}

			/**
			 * When to is after from, the result is the plain difference. Otherwise the window
			 * crosses midnight; for example, 1380→60 gives 1440 − 1320 = 120. from == to gives
			 * 1440, and an unset window gives 0.
			 */
			public int getDuration()
			{
				int duration = 0;
				if(this.mFrom >= 0)
				{
					if(this.mFrom < this.mTo)
						duration = this.mTo - this.mFrom;
					else
						duration = (24*60) - (this.mFrom - this.mTo);
				}
				
				return duration;
			}
			
			public int getDays()
			{
				return this.mDays;
			}
			
			/**
			 * Values above ALL_DAYS are ignored and the previous mask is kept.
			 */
			public void setDays(int days)
			{
				if(days <= ALL_DAYS)
					this.mDays = days;
			}
			
			public void copyFieldsTo(PoolWindow dst)
			{
				dst.setTime(this.mFrom, this.mTo);
				dst.setDays(this.mDays);
			}
			
			public boolean isDifferent(PoolWindow win)
			{
				int from[] = new int[1];
				int to[] = new int[1];
				win.getTime(from, to);
				if((from[0] != this.mFrom) || (to[0] != this.mTo))
					return true;
				if(win.getDays() != this.mDays)
					return true;
				return false;
				
			}
			
			
			public void jsonEncode(JSONObject dst)
			{
				try 
				{
					dst.put(JSON_CTES_FROMTIME, this.mFrom);
					dst.put(JSON_CTES_UPTOTIME, this.mTo);
					dst.put(JSON_CTES_RUNNINGDAYS, this.mDays);
				} 
				catch (JSONException e) 
				{
					throw new RuntimeException(e);
				}
			}
			
			/**
			 * Assigns raw values without setTime's range check. A missing key becomes a
			 * RuntimeException, which escapes PoolProgram.jsonDecode because it only catches
			 * JSONException.
			 */
			public void jsonDecode(JSONObject src)
			{
				try 
				{
					this.mFrom = src.getInt(JSON_CTES_FROMTIME);
					this.mTo = src.getInt(JSON_CTES_UPTOTIME);
					this.mDays = src.getInt(JSON_CTES_RUNNINGDAYS);
				} 
				catch (JSONException e) 
				{
					throw new RuntimeException(e);
				}
			}
			
			
			
			
			/**
			 * Required by Parcelable to rebuild windows from a Parcel through the private
			 * constructor.
			 */
			public static final Parcelable.Creator<PoolWindow> CREATOR = new Parcelable.Creator<PoolWindow>() 
			{
				public PoolWindow createFromParcel(Parcel in) 
				{
					return new PoolWindow(in);
				}
	
				public PoolWindow[] newArray(int size) 
				{
					return new PoolWindow[size];
				}
	
			};
	
			public int describeContents() 
			{
				return 0;
			}
			
			/**
			 * Reads in the order writeToParcel writes (from, to, days). Changing one order without
			 * the other would swap fields.
			 */
			private PoolWindow(Parcel in) 
			{
				this.mFrom = in.readInt();
				this.mTo = in.readInt();
				this.mDays = in.readInt();
			}
	
			public void writeToParcel(Parcel dest, int flags) 
			{
				dest.writeInt(this.mFrom);
				dest.writeInt(this.mTo);
				dest.writeInt(this.mDays);
			}		
		}


	}
	
	
	
}
