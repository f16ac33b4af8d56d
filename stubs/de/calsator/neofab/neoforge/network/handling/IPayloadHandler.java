// Stand-in for the loader's IPayloadHandler: plain, only what b7_core calls.
package de.calsator.neofab.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
