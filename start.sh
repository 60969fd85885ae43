#!/bin/bash
# Opens one WordWar phone: MicroEmulator running the MIDlet jar on BlueCove's emulated Bluetooth.
# Run it again for a second phone in the same emulated air. Needs an X display.
cd "$(dirname "$0")" || exit 1
if [ ! -f target/wordwar.jar ] || [ ! -f target/classpath.txt ]; then
    mvn -q -B package -DskipTests || exit 1
fi
CP=$(cat target/classpath.txt)
listening() { (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; }
if ! listening; then
    nohup java -cp "$CP" com.intel.bluetooth.emu.EmuServer > target/emuserver.log 2>&1 &
    for i in $(seq 50); do listening && break; sleep 0.2; done
fi
exec java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost \
    org.microemu.app.Main --appclasspath target/wordwar.jar WordWarGUI
