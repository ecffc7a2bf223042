// Stand-in for the vector database client's registry: the default client is one store held in
// this process's memory.
package kd.ai.vdb;

public class VDBManager {

    private static final VDBClient DEFAULT_CLIENT = new VDBClient();

    public static VDBClient getDefaultClient() {
        return DEFAULT_CLIENT;
    }
}
