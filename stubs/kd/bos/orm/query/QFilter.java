// Stand-in for the host platform's query condition; the callers here pass none.
package kd.bos.orm.query;

public class QFilter {
}
