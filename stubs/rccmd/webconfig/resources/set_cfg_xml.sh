#!/bin/sh
# Stand-in for the script that writes the vCenter plugin's cfg.xml (the plugin is not part of this project):
# prints the web interface's address it sets there, from rccmd.cfg.
protocol=$(sed -n 's/^ACCESS_PROTOCOL *= *//p' rccmd.cfg)
if [ "$protocol" = https ]; then key=HTTPS_PORT; else key=HTTP_PORT; fi
port=$(sed -n "s/^$key *= *//p" rccmd.cfg)
echo "set_cfg_xml.sh: plugin cfg.xml set to the web interface at ${protocol:-http} port $port"
