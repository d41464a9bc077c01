// Stand-in for the network library's body compression type (the library cannot be had).
package app.core.network.http.body;

public enum CompressType {
    NONE, GZIP
}
