/*
 * Holds one reading: an integer index, a float value and a timestamp string. A reading can be
 * copied into another instance, compared field by field, turned into a JSON object with three keys
 * and read back, and carried in an Android Parcel. The no-argument constructor starts it at 0,
 * 0.0f and "".
 */
package fr.welmevio.connectedpool.data_model.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

// input measure

public class InputMeasure implements Parcelable
{
  private int mIndex;
  private float mValue;
  private String mTimestamp;

  //--------------------------------------------------

  // InputMeasure
  public InputMeasure()
  {
    resetAll(  );
  }

  public InputMeasure( int Index, float value, String timestamp )
  {
    this.mIndex = Index;
    this.mValue = value;
    this.mTimestamp = timestamp;
  }
  //--------------------------------------------------

  // accessors
  public void resetAll()
  {
    mIndex = 0;
    mValue = 0.0f;
    mTimestamp = "";
  }

  public int getIndex()
  {
    return mIndex;
  }

  public void setIndex(int index)
  {
    this.mIndex = index;
  }

  public float getValue()
  {
    return mValue;
  }

  public void setValue(float value)
  {
    this.mValue = value;
  }

  public String getTimestamp()
  {
    return mTimestamp;
  }

  public void setTimestamp(String timestamp)
  {
    this.mTimestamp = timestamp;
  }
  //--------------------------------------------------

  // methods

  public void copyFieldsTo(InputMeasure destination)
  {
    destination.mIndex = mIndex;
    destination.mValue = mValue;
    destination.mTimestamp = mTimestamp;
  }

  public boolean isDifferent(InputMeasure measure)
  {
    // True when any field differs; float values are compared with !=, so a NaN value always counts
    // as different. A null timestamp on the argument throws NullPointerException.
    return measure.getIndex() != mIndex || measure.getValue() != mValue || !measure.getTimestamp().equals(mTimestamp);
  }

  // JSON
  //----- InputMeasure constants
  // string constants
  private static final String JSON_CTES_INPUT_TICK_INDEX = "InputTickIndex";
  private static final String JSON_CTES_INPUT_TICK_VALUE = "InputTickValue";
  private static final String JSON_CTES_INPUT_TICK_TIMESTAMP = "InputTickTimestamp";

  public JSONObject jsonEncode()
  {
    JSONObject jEach = new JSONObject();
    try
    {
      jEach.put( JSON_CTES_INPUT_TICK_INDEX, mIndex );
      // The float is widened to double for put; NaN or infinity throws JSONException, which is
      // swallowed, and the timestamp key is then not written.
      jEach.put( JSON_CTES_INPUT_TICK_VALUE, mValue );
      jEach.put( JSON_CTES_INPUT_TICK_TIMESTAMP, mTimestamp );
    }
    catch( JSONException eJSON )
    {

    }
    return jEach;
  }

  /**
   * Each key has its own try, so a missing or bad key leaves only that field unchanged while the
   * others are still read.
   */
  public void jsonDecode( JSONObject jEach )
  {
    // get data from Json
    try
    {
      mIndex = jEach.getInt( JSON_CTES_INPUT_TICK_INDEX );
    }
    catch( JSONException eJSON )
    {

    }

    try
    {
      // Reads the value as text and parses it; Android's JSONObject.getString turns a number into
      // its text form, so both 12.5 and "12.5" work. Unparsable text keeps the previous value.
      mValue = Float.parseFloat(jEach.getString( JSON_CTES_INPUT_TICK_VALUE ));
    }
    catch( JSONException eJSON )
    {

    }
    catch( NumberFormatException eNumber )
    {

    }

    try
    {
      mTimestamp = jEach.getString( JSON_CTES_INPUT_TICK_TIMESTAMP );
    }
    catch( JSONException eJSON )
    {

    }
  }

  //--------------------------------------------------

  // parcelable

  // used on writing in parcel
  public int describeContents()
  {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  // used on writing in parcel
  public void writeToParcel( Parcel out, int flags )
  {
   // The write order must match the read order in the parcel constructor: int, float, then string.
   out.writeInt( mIndex );
   out.writeFloat( mValue );
   out.writeString( mTimestamp );
  }

  // used on restoring (from parcel)
  public static final Creator<InputMeasure> CREATOR =
    new Creator<InputMeasure>()
    {
      @Override
      public InputMeasure createFromParcel(Parcel source)
      {
        // make the parcel-ctor
        return new InputMeasure( source );
      }

      @Override
      public InputMeasure[] newArray(int size)
      {
        return new InputMeasure[size];
      }
    };

  // parcel-ctor
  private InputMeasure(Parcel source)
  {
    this.mIndex = source.readInt( );
    this.mValue = source.readFloat( );
    this.mTimestamp = source.readString( );
  }
}
