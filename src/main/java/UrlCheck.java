/*
 * Compares a host name with a code string. Both are reduced to characters from '0' to 'Z'. The
 * code's letters a to g are first mapped to punctuation. The code is then decoded one character at
 * a time, using the host as the key. matches is true when the decoded text contains the normalized
 * host. split breaks a string on a separator character.
 */
import java.applet.Applet;
import java.net.URL;
import java.util.Vector;


public class UrlCheck
{

	static final String gameUrl = "http://www.alpha.example/portal/no/main/games/bm3d/game_play.jsp";
	static final String touchGameUrl = "http://www.alpha.example/portal/no/plug/touche/games/bm3d/game_play.jsp";
	static boolean enabled=false;
	private static String unshift(String code) {
		String res = "";
		for (int i=0; i<code.length(); i++) {
			char ch = code.charAt(i);
			// Maps a through g, in order, to the seven characters ':' through '@'. Any other
			// character passes through unchanged.
			if (ch == 'a') ch = ':';
			else if (ch == 'b') ch = ';';
			else if (ch == 'c') ch = '<';
			else if (ch == 'd') ch = '=';
			else if (ch == 'e') ch = '>';
			else if (ch == 'f') ch = '?';
			else if (ch == 'g') ch = '@';
			res += ch;
		}
		return res;
	}
	
	private static String normalize(String host) {
		host=host.toUpperCase();
		String nhost = "";
		for (int i = 0; i < host.length(); i++) {
			char ch = host.charAt(i);
			if (ch >= '0' && ch <= 'Z') {
				nhost += ch;
			}
		}
		return nhost;
	}
    public static boolean matches(String host, String code) {
		if ( (code==null) || (host==null) ) {
			return false;
		}
		String res = computeCode(host, code);
		if ( res.indexOf(normalize(host)) >=0 ) return true;
		return false;
    }
	private static boolean checkHost(String host, String code, Applet applet, String sss) 
	{
		host = host.toUpperCase();
		URL url = applet.getDocumentBase();
		host = url.getHost().toUpperCase();
		String path = url.getFile().toUpperCase();
		path = host+path;
		return true;
	}

    private static void log(String e)
    {
      System.out.println(e);
     }

    /**
     * Returns each piece between separators, empty ones included. For example, "a,,b" on ',' gives
     * "a", "", "b", and a string without c comes back whole.
     */
    private static String[] split(String s, char c) {
        Vector res = new Vector();
        int offset = 0;
        int x = s.indexOf(c);
        while (x>=0) {
            res.addElement(s.substring(offset,x));
            offset=x+1;
            x = s.indexOf(c,offset);
        }
        res.addElement(s.substring(offset,s.length()));
        String[] ros = new String[res.size()];
        for (int i=0; i<ros.length; i++) {
            ros[i]=(String)res.elementAt(i);
        }
        return ros;
    }
    
    /**
     * Decodes the code against the normalized host name, modulo 43 per character.
     * Returns an empty string when the lengths differ.
     */
    public static String computeCode(String host, String code) {
		
		host = normalize(host);
		code = unshift(code);
		
		String res = "";
		if (code.length() != host.length()) return res;
		int len = code.length(); 
		// prev starts at the length and grows by 7*i plus the host character's value at each
		// position. Each offset therefore depends on all earlier host characters. For host "AB":
		// 2+17=19, then 19+7+18=44.
		int prev = len;
		for (int i=0; i<len; i++) {
			char hhch = host.charAt(i);
			int hch = hhch-'0';
			int modresult = 7*i+hch;
			prev += modresult;
			char dhch = code.charAt(i);
			int dch = dhch-'0';
			int finaldata = dch-prev;
			int modpos = finaldata;
			// Wraps code minus offset into 0..42. For example, -5 becomes 38 and 43 becomes 0.
			if (modpos >= 0) {
				modpos = modpos % 43;
			} else {
				modpos = -modpos;
				modpos = modpos % 43;
				modpos = 43-modpos;
				modpos = modpos % 43;
			}
			finaldata = modpos;
			res += (char)(finaldata+'0');
		}
		return res;
    }
    
    public static boolean isAllowed(Applet applet, String sss) 
    {
        return true;
    }


}
