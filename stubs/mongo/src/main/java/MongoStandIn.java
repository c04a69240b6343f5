/*
 * Stand-in for the MongoDB server: an in-memory mongo-java-server bound to localhost:27017
 * (MongoDBUtil.HOST/PORT), with myReceipts.users and myReceipts.merchants loaded from the seed
 * file (the first argument, stubs/seed.json by default). It runs until it is stopped.
 */
import com.mongodb.BasicDBList;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.util.JSON;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Paths;

public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		String seedFile = args.length > 0 ? args[0] : "stubs/seed.json";
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", 27017);

		DBObject seed = (DBObject) JSON.parse(new String(Files.readAllBytes(Paths.get(seedFile)), "UTF-8"));
		MongoClient client = new MongoClient("localhost", 27017);
		for (String collection : seed.keySet()) {
			for (Object doc : (BasicDBList) seed.get(collection)) {
				client.getDB("myReceipts").getCollection(collection).insert((DBObject) doc);
			}
		}
		client.close();
		System.out.println("MongoDB stand-in listening on localhost:27017");
		Thread.currentThread().join();
	}
}
