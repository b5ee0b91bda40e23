package fr.welmevio.connectedpool.com.http.traitements;

/**
 * One association or dissociation command. It defaults to a non-forced association.
 */
public class CommandeAssociation {

	// type d'association dissociation
	public boolean mbAssociation;

	// forcage de la commande ?
	public boolean mForced;

	// tableau des adresses à associer ou dissocier
	public String[] mTblAssocieDissocie;

	// constructeur
	public CommandeAssociation() {

		mForced = false;
		mbAssociation = true;

		// création du tableau à bonne taille
		mTblAssocieDissocie = new String[8];

		// et on le remplit par une adresse vide
		for (int i = 0; i < mTblAssocieDissocie.length; i++) {
			mTblAssocieDissocie[i] = "";
		}
	}
}
