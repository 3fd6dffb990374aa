// The contract of one group of stand-in hosts: the outside host names it answers for and how it answers.
package stubs;

import java.util.List;

/** One group of stand-in hosts. Register an instance in {@link StubServer#hosts()}. */
public interface Host {
    /** The host names this group answers for (each gets a hosts-file line and a certificate name). */
    List<String> names();

    /**
     * Answers one request; null means "no such thing here" (404). Files put into {@link Blobs} are served
     * before this is asked, so a group that only serves files may return null always.
     */
    Reply handle(Request request) throws Exception;
}
