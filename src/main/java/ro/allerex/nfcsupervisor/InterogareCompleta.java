/*
 * Callback that receives the server's reply body as text after a successful request.
 */
package ro.allerex.nfcsupervisor;

public interface InterogareCompleta {

    void interogareCompleta(String raspuns);

}
