package com.melrivel.android.vetonline24;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Utils {
	private static final String ventitre = "78310985281";
	private final static char[] base23numbers = new char[] {
		'0','1','2','3','4','5','6','7','8','9','a','b','c',
		'd','e','f','g','h','i','j','k','l','m'
	};

	public static Calendar getCalendar(Date dateTaken) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTaken);
		return cal;
	}
	
	public static String criptcybu() {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String word = sdf.format(new Date()); //lo date
		
		Random random = new Random();
				
		String ventitre = "78310985281";
		
		int lunghezzaword = word.length();
		String result = "";
		
		for(int i=1;i<=lunghezzaword;i++){
			char carattere = word.charAt(i-1); // tolgo ogni volta un elemento dalla data
			
			int posRand = random.nextInt(10); //tolgo il numero su in cui posso scegliere 2 elementi dalla stringa ventitre
			
			// moltiplico il carattere per i 2 elementi di ventitre e aggiungo alla fine posRand
			int valorecompleto = Integer.valueOf(
					String.valueOf((carattere*
					Integer.valueOf(ventitre.substring(posRand,posRand+2))
					)).concat(String.valueOf(posRand))
					);
			
			String valorebase = Integer.toString(valorecompleto, 23); // lo converto in base 23
			
			int lunghezzavalorebase = valorebase.length();
			
			int padding = 4 - lunghezzavalorebase; // controllo i padding e aggiungo le z
			String pad = "";
			
			for(int j=0;j<padding;j++){
				pad += 'z';
			}
			
			String valorefinale = pad+valorebase; // aggiungo il padding davanti al valore in base 23
			valorefinale = valorefinale.toUpperCase();
			
			result += valorefinale; // concateno il mio risultato parziale
		}
		
		int bluffquanti = random.nextInt(lunghezzaword); // decido quanti bluff mettere
		
		for(int i=1;i<=bluffquanti;i++){
			char bluffquale = (char) (random.nextInt(11)+78); // 1 carattere random da N fino ad X
			
			int bluffdove =  random.nextInt(result.length()-1)+1; // 1 numero random che indichi in quale posizione della result inserire bluffquale
			
			String primo = result.substring(0,bluffdove);
			String secondo = result.substring(bluffdove);
			
			result = primo + bluffquale + secondo;
		}
		
		return result;
	}

    public static int convert_to_base23(int number, char[] buffer) {
        int i = 0;
        for(int x = number; x > 0; x /= 23) {
            int rem = x % 23;
            buffer[i] = Utils.base23numbers[rem];
            i++;
        }
        buffer[i] = 0;

        /* Reverse the string */
        for(int k = 0; k < i / 2; k++) {
            char tmp = buffer[k];
            buffer[k] = buffer[i - 1 - k];
            buffer[i - 1 - k] = tmp;
        }

        return i;
    }

	public static int randInt(int min, int max) {

	    // nextInt is normally exclusive of the top value,
	    // so add 1 to make it inclusive
	    Random rand = new Random();
	    
	    int randomNum = rand.nextInt((max - min) + 1) + min;

	    return randomNum;
		
	}
}
