# Stand-in for the StatusNotifierWatcher (and tray host) of a desktop shell.
# Replaces the shell's org.kde.StatusNotifierWatcher on the session bus: it owns that name, exports
# /StatusNotifierWatcher with RegisterStatusNotifierItem(s), records each registered item (sender unique
# name + object path) and, as the host would, reads the item's properties and its com.canonical.dbusmenu
# layout on registration and on every LayoutUpdated signal, logging them to stdout.
# Run: /usr/bin/python3 stubs/sni_watcher.py  (needs DBUS_SESSION_BUS_ADDRESS; Debian python3-dbus, python3-gi)
import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

WATCHER = "org.kde.StatusNotifierWatcher"
ITEM_IFACE = "org.kde.StatusNotifierItem"
MENU_IFACE = "com.canonical.dbusmenu"


def log(msg):
    print(msg, flush=True)


def plain(v):
    # dbus-python types -> plain Python values, so the log reads like JSON.
    if isinstance(v, (dbus.Struct, dbus.Array, list, tuple)):
        return [plain(x) for x in v]
    if isinstance(v, dbus.Dictionary):
        return {str(k): plain(x) for k, x in v.items()}
    if isinstance(v, dbus.Boolean):
        return bool(v)
    if isinstance(v, (dbus.String, dbus.ObjectPath)):
        return str(v)
    if isinstance(v, (dbus.Int32, dbus.UInt32, dbus.Int64, dbus.UInt64, dbus.Int16, dbus.UInt16, dbus.Byte)):
        return int(v)
    return v


def layout_lines(item, depth=0):
    # item = (id, {props}, [children]); one line per menu entry.
    item_id, props, children = item
    lines = ["  " * depth + "%d %s" % (item_id, props.get("label", ""))]
    for child in children:
        lines += layout_lines(child, depth + 1)
    return lines


class Watcher(dbus.service.Object):
    def __init__(self, bus):
        super().__init__(bus, "/StatusNotifierWatcher")
        self.bus = bus
        self.items = []  # (bus name, object path) in registration order

    @dbus.service.method(WATCHER, in_signature="s", out_signature="", sender_keyword="sender")
    def RegisterStatusNotifierItem(self, service, sender=None):
        # The item sends either its bus name (object at /StatusNotifierItem) or an object path on its
        # own connection.
        if service.startswith("/"):
            name, path = sender, service
        else:
            name, path = service, "/StatusNotifierItem"
        self.items.append((name, path))
        log("registered %s %s (sender %s)" % (name, path, sender))
        # Read back after the reply is sent: the item may still be waiting for it.
        GLib.idle_add(self.read_item, name, path)

    def read_item(self, name, path):
        obj = self.bus.get_object(name, path, introspect=False)
        obj.GetAll(ITEM_IFACE, dbus_interface=dbus.PROPERTIES_IFACE,
                   reply_handler=lambda props: self.got_props(name, plain(props)),
                   error_handler=lambda e: log("properties of %s failed: %s" % (name, e)))
        return False

    def got_props(self, name, props):
        log("properties %s %s" % (name, props))
        menu = props.get("Menu") or "/MenuBar"
        self.bus.add_signal_receiver(lambda rev, parent: self.read_layout(name, menu, "LayoutUpdated %d" % rev),
                                     signal_name="LayoutUpdated", dbus_interface=MENU_IFACE, bus_name=name, path=menu)
        self.read_layout(name, menu, "registration")

    def read_layout(self, name, menu, why):
        obj = self.bus.get_object(name, menu, introspect=False)
        obj.GetLayout(0, -1, dbus.Array([], signature="s"), dbus_interface=MENU_IFACE,
                      reply_handler=lambda rev, root: log("layout %s rev %d after %s: %s" % (
                          name, rev, why, " | ".join(layout_lines(plain(root))))),
                      error_handler=lambda e: log("layout of %s failed: %s" % (name, e)))


def main():
    DBusGMainLoop(set_as_default=True)
    bus = dbus.SessionBus()
    watcher = Watcher(bus)
    # Keep a reference, or the name is released.
    name = dbus.service.BusName(WATCHER, bus, do_not_queue=True)
    log("watcher up as %s" % WATCHER)
    GLib.MainLoop().run()
    del watcher, name


if __name__ == "__main__":
    main()
