# Stand-in for the shutdown script of an RCCMD installation, run by RCCMD on a shutdown signal
sleep 30
/usr/rccmd/rccmd -s -a backupserver
/opt/backup/save_state.sh
/sbin/shutdown -h now
