// Stand-in for the platform's choice of how a query over entries removes repeated rows.
package kd.bos.orm.query;

public interface Distinctable {
}
