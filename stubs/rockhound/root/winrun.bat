#!/bin/sh
# Start script of the Rockhound stand-in (stubs/rockhound/Rockhound.java), run by
# ~/rclaunch.bat in this root folder. rockhound.args here gives java the class path of the
# built stand-in (as shipped: the build's target/classes, seen from stubs/rockhound/root),
# its class and its options; its output goes to rockhound.log.
exec java @rockhound.args >rockhound.log 2>&1
