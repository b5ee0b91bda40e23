package fr.welmevio.connectedpool.com.http;

import android.os.Parcel;
import android.os.Parcelable;

public class Hotspot	implements Parcelable {
	// Nom du réseau
	public String mSSID = "";
	// MAC de la borne
	public String mAdresseMAC = "";
	// Puissance du signal
	public int mRSSI = 0;
	// Canal de diffusion
	public int mCanal = 0;
	// Capacité de sécurité
	public String mSecurite = "";
	// Flag supplémentaire pour lister les réseaux
	public boolean mbChecked = false;

	// Les valeurs par défaut sont posées à la déclaration des champs
	public Hotspot() {
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mSSID);
		out.writeString(mAdresseMAC);
		out.writeInt(mRSSI);
		out.writeInt(mCanal);
		out.writeString(mSecurite);
		// Booleans go out as 1 or 0, and the reader treats only 1 as true.
		out.writeInt(mbChecked ? 1 : 0);
	}

	public static final Parcelable.Creator<Hotspot> CREATOR = new Parcelable.Creator<Hotspot>() {
        public Hotspot createFromParcel(Parcel in) {
            return new Hotspot(in);
        }

        public Hotspot[] newArray(int size) {
            return new Hotspot[size];
        }
    };
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so any change on one side must
	 * be mirrored on the other or every later field reads the wrong value.
	 */
	private Hotspot(Parcel in) {
		mSSID = in.readString();
		mAdresseMAC = in.readString();
		mRSSI = in.readInt();
		mCanal = in.readInt();
		mSecurite = in.readString();
		mbChecked = in.readInt() == 1;
	}
}
