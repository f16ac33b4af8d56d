// Stand-in for the loader's IModBusEvent: plain, marks the events that go on the mod bus.
package de.calsator.neofab.fml.event;

public interface IModBusEvent {
}
