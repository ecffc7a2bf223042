// Stand-in for the vector database client's connection settings; the in-memory store needs none.
package kd.ai.vdb;

public class VDBClientConfig {
}
