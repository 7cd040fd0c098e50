/*
 * Keeps name/value query parameters in order, where re-putting a name moves it to the end with the
 * new value, and renders them as a query string.
 */
package places.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import util.StringBuilderFactory;

public class QueryParams {
    public List<NameValuePair> pairs;

    public QueryParams() {
        pairs = new ArrayList<NameValuePair>();
    }

    public void put(String name, String value) {
        // replace any earlier value stored under the same name
        for (int i = pairs.size() - 1; i >= 0; --i) {
            if (pairs.get(i).getName().equals(name)) {
                pairs.remove(i);
            }
        }
        pairs.add(new BasicNameValuePair(name, value));
    }

    @Override
    public String toString() {
        StringBuilder builder = StringBuilderFactory.create("?");

        for (int i = 0; i < pairs.size(); ++i) {
            NameValuePair pair = pairs.get(i);
            builder.append(pair.getName());
            builder.append("=");
            builder.append(pair.getValue());
            // Every pair, the last included, ends with '&', giving e.g.
            // ?sensor=false&radius=5000&, while no pairs gives just ?.
            builder.append("&");
        }

        String queryString = builder.toString();
        queryString = queryString.replace("|", "%7C");
        queryString = queryString.replace(' ', '+');

        return queryString;
    }
}
