package t3.utils.mongodb.megashell;

import com.google.common.collect.ImmutableList;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.bson.BSONObject;

import t3.utils.EnvironmentElement;
import t3.utils.ShellEnvironment;
import t3.utils.connman.Connection;

/**
 * Computes completions for MongoDB, taking the field keys of a collection from its first documents, read
 * through the connection in the database the shell is on.
 */
public class ConnectionMongoDbAutoCompleter extends MongoDbAutoCompleter {

	/**
	 * How many documents of a collection are read for their field keys.
	 */
	private static final int SAMPLE_SIZE = 100;

	private final Connection connection;
	private final Supplier<String> database;

	public ConnectionMongoDbAutoCompleter(final ShellEnvironment shellEnvironment, final Connection connection,
			final Supplier<String> database) {
		super(shellEnvironment);
		this.connection = connection;
		this.database = database;
	}

	/**
	 * The keys of the sampled documents, those of embedded documents as dotted paths such as <tt>address.city</tt>.
	 */
	@Override
	protected ImmutableList<EnvironmentElement> doCreateFieldKeyElements(final String collection) {
		// A TreeSet sorts the keys and keeps each one once, however many sampled documents share
		// it.
		final Set<String> keys = new TreeSet<>();
		// This cast assumes the connection holds a MongoClient; any other client throws
		// ClassCastException.
		final MongoClient client = (MongoClient) connection.getClient();
		// The database is read on every call, so completion follows the database the shell is on
		// now. try-with-resources closes the cursor even when reading fails.
		try (DBCursor cursor = client.getDB(database.get()).getCollection(collection).find().limit(SAMPLE_SIZE)) {
			for (final DBObject document : cursor) {
				addKeys("", document, keys);
			}
		}
		final ImmutableList.Builder<EnvironmentElement> elements = ImmutableList.builder();
		for (final String key : keys) {
			elements.add(new EnvironmentElement(key, "fieldKey", ""));
		}
		return elements.build();
	}

	private static void addKeys(final String prefix, final BSONObject document, final Set<String> keys) {
		for (final String key : document.keySet()) {
			// The parent key is added too, so "address" is offered as well as "address.city".
			keys.add(prefix + key);
			final Object value = document.get(key);
			// Arrays are BSONObjects in the legacy driver, but are excluded so that element
			// indexes such as "tags.0" are not offered as keys.
			if (value instanceof BSONObject && !(value instanceof List)) {
				addKeys(prefix + key + ".", (BSONObject) value, keys);
			}
		}
	}
}
