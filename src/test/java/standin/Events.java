package standin;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A social network's listener that records what it is told: "login <network>", "logout", "error <e>", "update". */
public class Events implements SocialNetworkListener {

	public final List<String> list = Collections.synchronizedList(new ArrayList<String>());

	public void onLogin(SocialNetwork network) { list.add("login " + network.getNetworkId()); }
	public void onLogout(SocialNetwork network) { list.add("logout"); }
	public void onError(SocialNetwork network, Exception e) { list.add("error " + e); }
	public void onNewPermission(SocialNetwork network) { }
	public void onUpdateUser(SocialNetwork network) { list.add("update"); }
}
